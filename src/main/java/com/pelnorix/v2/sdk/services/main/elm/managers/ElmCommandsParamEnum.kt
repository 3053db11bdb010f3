package com.pelnorix.v2.sdk.services.main.elm.managers

/**
 * The vehicle values the server can ask for: the key in its frequency settings and in VehicleIndicators, the
 * command sent to the adapter, and the PID with its service (0 for values kept outside the PID lists).
 */
enum class ElmCommandsParamEnum(val cmdBackendString: String, val cmdDeviceString: String, val cmdPidIntNum: Int, val cmdPidIntService: Int) {
    VEHICLE_SPEED("VehicleSpeed", "010D", 0x0D, 1),
    FUEL_LEVEL("FuelLevel", "012F", 0x2F, 1),
    ACCELERATOR_PEDAL_POSITION("AcceleratorPedalPosition", "0149", 0x49, 1),
    ENGINE_LOAD("EngineLoad", "0104", 0x04, 1),
    ENGINE_COOLANT_TEMPERATURE("EngineCoolantTemperature", "0105", 0x05, 1),
    INTAKE_AIR_TEMPERATURE("IntakeAirTemperature", "010F", 0x0F, 1),
    RPM("Rpm", "010C", 0x0C, 1),
    FUEL_CONSUMPTION("FuelConsumption", "015E", 0x5E, 1),
    VEHICLE_VOLTAGE("VehicleVoltage", "ATRV", 0, 0),
    VEHICLE_MILEAGE("VehicleMileage", "01A6", 0xA6, 0),
    MAF("Maf", "0110", 0x10, 1),
    MAP("Map", "010B", 0x0B, 1);

    companion object {
        fun getCommandEnum(backendString: String): ElmCommandsParamEnum? = entries.firstOrNull { it.cmdBackendString == backendString }

        fun getCommandEnum(pid: Int, service: Int): ElmCommandsParamEnum? = entries.firstOrNull { it.cmdPidIntNum == pid && it.cmdPidIntService == service }
    }
}
