package com.velrenix.appkillermanager.devices

class OnePlus : DeviceAbstract(
    "OnePlus",
    autoStart = "com.oneplus.security/.chainlaunch.view.ChainLaunchAppListActivity"
)
