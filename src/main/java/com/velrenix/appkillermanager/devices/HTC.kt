package com.velrenix.appkillermanager.devices

class HTC : DeviceAbstract(
    "HTC",
    powerSaving = "com.htc.pitroad/.landingpage.activity.LandingPageActivity"
)
