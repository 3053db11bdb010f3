/*
 * Chooses the device-specific handler that matches the running ROM from a fixed set of handler
 * instances. The list is filled once in the object's initializer, and getDevice calls isThatRom on
 * every entry, keeping all matches. If several match, it logs their manufacturers together with
 * debug information. It returns the first match in list order, or null when none matches.
 */
package com.velrenix.appkillermanager.managers

import com.velrenix.appkillermanager.devices.Asus
import com.velrenix.appkillermanager.devices.DeviceAbstract
import com.velrenix.appkillermanager.devices.DeviceBase
import com.velrenix.appkillermanager.devices.HTC
import com.velrenix.appkillermanager.devices.Huawei
import com.velrenix.appkillermanager.devices.Letv
import com.velrenix.appkillermanager.devices.Meizu
import com.velrenix.appkillermanager.devices.OnePlus
import com.velrenix.appkillermanager.devices.Samsung
import com.velrenix.appkillermanager.devices.Xiaomi
import com.velrenix.appkillermanager.devices.ZTE
import com.velrenix.appkillermanager.utils.LogUtils
import com.velrenix.appkillermanager.utils.SystemUtils

object DevicesManager {
    /**
     * Insertion order sets priority when more than one handler matches: Asus is checked first and
     * ZTE last.
     */
    private val deviceBaseList: MutableList<DeviceAbstract> = ArrayList()

    init {
        deviceBaseList.add(Asus())
        deviceBaseList.add(Huawei())
        deviceBaseList.add(Letv())
        deviceBaseList.add(Meizu())
        deviceBaseList.add(OnePlus())
        deviceBaseList.add(HTC())
        deviceBaseList.add(Samsung())
        deviceBaseList.add(Xiaomi())
        deviceBaseList.add(ZTE())
    }

    @JvmStatic
    fun getDevice(): DeviceBase? {
            // Matching runs again on every call; no result is cached.
            var matchingDevices: MutableList<DeviceAbstract> = ArrayList<DeviceAbstract>()
            for (device in deviceBaseList) {
                if (device.isThatRom()) {
                    matchingDevices.add(device)
                }
            }

            if (matchingDevices.size > 1) {
                var rom = ""
                for (device in matchingDevices) {
                    // Manufacturer values are joined with no separator, so "A" and "B" log as
                    // "AB".
                    rom += device.deviceManufacturer
                }
                LogUtils.e(DevicesManager::class.java.name, "MORE THAN ONE CORRESPONDING:$rom|" + SystemUtils.defaultDebugInformation)
            }
            return if (matchingDevices.size > 0) matchingDevices[0] else null
        }
}
