package com.velrenix.appkillermanager.devices

class Letv : DeviceAbstract(
    "Letv",
    powerSaving = "com.letv.android.letvsafe/.BackgroundAppManageActivity",
    autoStart = "com.letv.android.letvsafe/.AutobootManageActivity",
    names = listOf("Letv", "LeMobile", "LeEco")
)
