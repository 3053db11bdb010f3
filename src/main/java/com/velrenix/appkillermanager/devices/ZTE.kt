package com.velrenix.appkillermanager.devices

class ZTE : DeviceAbstract(
    "ZTE",
    powerSaving = "com.zte.heartyservice/.setting.ClearAppSettingsActivity",
    autoStart = "com.zte.heartyservice/.autorun.AppAutoRunManager"
)
