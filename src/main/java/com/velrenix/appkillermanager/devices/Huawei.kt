package com.velrenix.appkillermanager.devices

class Huawei : DeviceAbstract(
    "Huawei",
    powerSaving = "com.huawei.systemmanager/.optimize.process.ProtectActivity",
    autoStart = "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
    names = listOf("Huawei", "Honor")
)
