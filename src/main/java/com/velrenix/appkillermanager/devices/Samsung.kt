package com.velrenix.appkillermanager.devices

class Samsung : DeviceAbstract(
    "Samsung",
    powerSaving = "com.samsung.android.lool/com.samsung.android.sm.ui.battery.BatteryActivity"
)
