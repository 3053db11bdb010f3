/*
 * Stand-in for the OBD library's OBD-II protocol layer (not served by any registry), written from the SDK's callers
 * only. It holds the protocol status (fired as PropertyChange "status") and the shared results, and decodes the
 * adapter's replies (hex, spaces removed) of services 01 (current data), 03 (trouble codes) and 09 (VIN).
 */
package com.fr3ts0n.ecu.prot.obd;

import com.fr3ts0n.ecu.EcuCodeItem;
import com.fr3ts0n.ecu.EcuDataPv;
import com.fr3ts0n.pvs.PvList;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

public abstract class ObdProt {
    public enum STAT { INITIALIZED, INITIALIZE_FAILED, PIDS_NOT_DETECTED, WAIT_FREQ_REQUEST, FREQ_DATA_REQUESTING, SAVING_DATA }

    /** Service 01 PIDs the vehicle supports, from the 0100/0120/... bitmasks. */
    public static final Set<Integer> pid01SupportedSet = new ConcurrentSkipListSet<>();
    /** The bitmask replies by request, e.g. "0100" to "BE1FA813". */
    public static final Map<String, String> allPIDsMap = new ConcurrentSkipListMap<>();
    public static String currentWorkProtocol;
    /** Service 09 values (PID 2: VIN), service 01 values read once (PID 81: fuel type), and the stored trouble codes. */
    public static final PvList VidPvs = new PvList();
    public static final PvList PidPvs = new PvList();
    public static final PvList tCodes = new PvList();
    /** One request round's values, by PID. */
    public static PvList FreqPid01Pvs = new PvList();
    public static PvList FreqPid09Pvs = new PvList();
    public static String currentMileage;
    public static String currentVoltage;
    public static String lastTxMsg;

    /** Odometer (km): asked for like a service 01 PID but kept in currentMileage. */
    static final int PID_ODOMETER = 0xA6;
    static final int PID_FUEL_TYPE = 0x51;

    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private volatile STAT status;
    /** The PIDs whose values a request round keeps, by service. */
    protected List<Integer> freq01 = new Vector<>(), freq09 = new Vector<>();

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changes.addPropertyChangeListener(listener);
    }

    public STAT getStatus() {
        return status;
    }

    public void setStatus(STAT status) {
        STAT old = this.status;
        this.status = status;
        announce(old, status);
    }

    protected void announce(STAT old, STAT status) {
        changes.firePropertyChange("status", old, status);
    }

    /** "010D" is supported when PID 0x0D is in pid01SupportedSet; other commands always are. */
    public boolean checkCmdForSupportedPid(char[] cmd) {
        String text = new String(cmd);
        return !text.startsWith("01") || pid01SupportedSet.contains(Integer.parseInt(text.substring(2, 4), 16));
    }

    /** Decodes the data lines of the reply to cmd. Returns the next bitmask request when this one says there is one. */
    protected String decode(String cmd, List<String> lines) {
        String service = cmd.substring(0, 2);
        if (service.equals("09")) {
            decodeVin(lines);
        } else if (service.equals("03")) {
            decodeTroubleCodes(String.join("", stripFrames(lines)));
        } else if (service.equals("01")) {
            for (String line : stripFrames(lines)) {
                if (!line.startsWith("41") || line.length() < 6) continue;
                int pid = Integer.parseInt(line.substring(2, 4), 16);
                int[] b = bytes(line.substring(4));
                if (pid % 0x20 == 0 && b.length >= 4) {
                    allPIDsMap.put(cmd, line.substring(4, 12));
                    long mask = ((long) b[0] << 24) | (b[1] << 16) | (b[2] << 8) | b[3];
                    for (int i = 0; i < 32; i++) if ((mask & (1L << (31 - i))) != 0) pid01SupportedSet.add(pid + 1 + i);
                    if ((mask & 1) != 0 && pid < 0xE0) return String.format("01%02X", pid + 0x20);
                } else if (pid == PID_ODOMETER && b.length >= 4) {
                    currentMileage = String.valueOf((((long) b[0] << 24) | (b[1] << 16) | (b[2] << 8) | b[3]) / 10.0);
                } else if (pid == PID_FUEL_TYPE && b.length >= 1) {
                    PidPvs.put(pid, new EcuDataPv(pid, 1, "Fuel type", b[0], ""));
                } else if (freq01.contains(pid)) {
                    EcuDataPv pv = service01(pid, b);
                    if (pv != null) FreqPid01Pvs.put(pid, pv);
                }
            }
        }
        return null;
    }

    /** The standard service 01 formulas of the PIDs the SDK requests. Values are Floats. */
    private static EcuDataPv service01(int pid, int[] b) {
        if (b.length == 0) return null;
        int a = b[0], ab = b.length > 1 ? a * 256 + b[1] : a;
        switch (pid) {
            case 0x04: return new EcuDataPv(pid, 1, "Engine load", a * 100f / 255, "%");
            case 0x05: return new EcuDataPv(pid, 1, "Engine coolant temperature", a - 40f, "°C");
            case 0x0B: return new EcuDataPv(pid, 1, "Intake manifold pressure", (float) a, "kPa");
            case 0x0C: return new EcuDataPv(pid, 1, "Engine speed", ab / 4f, "rpm");
            case 0x0D: return new EcuDataPv(pid, 1, "Vehicle speed", (float) a, "km/h");
            case 0x0F: return new EcuDataPv(pid, 1, "Intake air temperature", a - 40f, "°C");
            case 0x10: return new EcuDataPv(pid, 1, "Mass air flow", ab / 100f, "g/s");
            case 0x2F: return new EcuDataPv(pid, 1, "Fuel level", a * 100f / 255, "%");
            case 0x49: return new EcuDataPv(pid, 1, "Accelerator pedal position", a * 100f / 255, "%");
            case 0x5E: return new EcuDataPv(pid, 1, "Engine fuel rate", ab / 20f, "L/h");
            default: return new EcuDataPv(pid, 1, "PID " + pid, (float) a, "");
        }
    }

    /** 0902: CAN frames "0:490201315A56", "1:...", after a byte-count line, or one "4902nn..." line per frame. */
    private void decodeVin(List<String> lines) {
        StringBuilder hex = new StringBuilder();
        for (String line : stripFrames(lines)) hex.append(line.startsWith("4902") ? line.substring(Math.min(6, line.length())) : line);
        StringBuilder vin = new StringBuilder();
        for (int c : bytes(hex.toString())) if (Character.isLetterOrDigit(c)) vin.append((char) c);
        if (vin.length() > 0) {
            VidPvs.put(2, new EcuDataPv(2, 9, "VIN", vin.toString(), ""));
            if (freq09.contains(2)) FreqPid09Pvs.put(2, VidPvs.get(2));
        }
    }

    /** 03 (CAN): "43", the count, then two bytes per code; 0133 is P0133. */
    private static void decodeTroubleCodes(String hex) {
        if (!hex.startsWith("43")) return;
        tCodes.clear();
        int[] b = bytes(hex.substring(4));
        for (int i = 0; i + 1 < b.length; i += 2) {
            if (b[i] == 0 && b[i + 1] == 0) continue;
            String code = "PCBU".charAt(b[i] >> 6) + String.format("%d%X%02X", (b[i] >> 4) & 3, b[i] & 0xF, b[i + 1]);
            tCodes.put(code, new EcuCodeItem(code));
        }
    }

    /** Drops the frame numbers ("0:") of multi-frame replies and the byte-count line before them. */
    private static List<String> stripFrames(List<String> lines) {
        boolean framed = lines.stream().anyMatch(l -> l.contains(":"));
        return lines.stream().filter(l -> !framed || l.contains(":")).map(l -> l.substring(l.indexOf(':') + 1)).toList();
    }

    private static int[] bytes(String hex) {
        int[] out = new int[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
