package com.fr3ts0n.ecu;

/** Stand-in for the OBD library's trouble-code item (not served by any registry), written from the SDK's callers only.
 *  Field 0 is the code, e.g. "P0133". */
public class EcuCodeItem {
    private final String code;

    public EcuCodeItem(String code) {
        this.code = code;
    }

    public Object get(int field) {
        return code;
    }
}
