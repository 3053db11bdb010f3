package com.velrenix.appkillermanager.devices

class Meizu : DeviceAbstract(
    "Meizu",
    powerSaving = "com.meizu.safe/.powerui.PowerAppPermissionActivity",
    autoStart = "com.meizu.safe/.permission.SmartBGActivity"
)
