package com.fr3ts0n.prot;

/** Stand-in for the OBD library's protocol helpers (not served by any registry), written from the SDK's callers only. */
public final class ProtUtils {
    private ProtUtils() {}

    /** "AT\r" gives "41 54 0D". */
    public static String hexDumpBuffer(char[] buffer) {
        StringBuilder out = new StringBuilder();
        for (char c : buffer) out.append(out.length() == 0 ? "" : " ").append(String.format("%02X", (int) c));
        return out.toString();
    }
}
