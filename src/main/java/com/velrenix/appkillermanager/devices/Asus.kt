package com.velrenix.appkillermanager.devices

class Asus : DeviceAbstract(
    "Asus",
    powerSaving = "com.asus.mobilemanager/.powersaver.PowerSaverSettings",
    autoStart = "com.asus.mobilemanager/.autostart.AutoStartActivity"
)
