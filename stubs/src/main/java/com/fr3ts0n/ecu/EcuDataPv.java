package com.fr3ts0n.ecu;

/** Stand-in for the OBD library's ECU data value (not served by any registry), written from the SDK's callers only.
 *  Fields by index: 0 PID, 1 service, 2 label, 3 value, 4 units. */
public class EcuDataPv {
    private final Object[] fields;

    public EcuDataPv(int pid, int service, String label, Object value, String units) {
        fields = new Object[]{pid, service, label, value, units};
    }

    public Object get(int field) {
        return fields[field];
    }
}
