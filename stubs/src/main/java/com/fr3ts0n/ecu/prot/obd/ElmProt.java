/*
 * Stand-in for the OBD library's ELM327 protocol (not served by any registry), written from the SDK's callers only.
 * It sends one queued command to its writers per '>' prompt of the adapter, gathers the reply lines in between and
 * hands them to ObdProt's decoding. Received telegrams are handled on the given Looper, where status changes fire.
 * A command with no reply line for REPLY_TIMEOUT_MS (the Looper's clock) fails its step.
 */
package com.fr3ts0n.ecu.prot.obd;

import android.os.Handler;
import android.os.Looper;

import com.fr3ts0n.prot.TelegramListener;
import com.fr3ts0n.prot.TelegramWriter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class ElmProt extends ObdProt implements TelegramListener {
    private enum Job { NONE, INIT, DETECT, FREQ }

    private static final List<String> DETECT = Arrays.asList("0100", "0902", "03", String.format("01%02X", PID_FUEL_TYPE), "ATDPN");
    private static final List<String> INIT = Stream.concat(Stream.of("ATZ", "ATE0", "ATL0", "ATS0", "ATSP0"), DETECT.stream()).toList();
    private static final long REPLY_TIMEOUT_MS = 5_000;

    private final Handler handler;
    private final List<TelegramWriter> writers = new CopyOnWriteArrayList<>();
    private final Deque<String> queue = new ArrayDeque<>();
    private final List<String> reply = new ArrayList<>();
    private Job job = Job.NONE;
    private String pending;
    private boolean failed;
    /** Counts the waits for a reply, so that only the latest one can time out. */
    private int waits;
    /** True once an init has had its 0100 answered. */
    public boolean alreadyInitialized;

    public ElmProt(Looper looper) {
        handler = new Handler(looper);
    }

    public void addTelegramWriter(TelegramWriter writer) {
        if (writer != null && !writers.contains(writer)) writers.add(writer);
    }

    public void removeTelegramWriter(TelegramWriter writer) {
        writers.remove(writer);
    }

    public boolean hasTelegramWriters() {
        return !writers.isEmpty();
    }

    /**
     * From no vehicle data: ATZ, ATE0, ATL0, ATS0, ATSP0, then the detection (the bitmasks 0100, 0120, ... as they say,
     * VIN, trouble codes, fuel type, protocol) and INITIALIZED; or INITIALIZE_FAILED when a command is refused or
     * unanswered, or 0100 gets no data.
     */
    public synchronized void reset() {
        alreadyInitialized = false;
        clearVehicleData();
        start(Job.INIT, INIT);
    }

    /** The same start-up (linking needs the speed PID before INITIALIZED). */
    public synchronized void initializeWithRegistration() {
        reset();
    }

    /** The detection anew; then WAIT_FREQ_REQUEST, or PIDS_NOT_DETECTED when no PID is found or a command is refused or unanswered. */
    public synchronized void detectPids() {
        clearVehicleData();
        start(Job.DETECT, DETECT);
    }

    /**
     * Sends cmds (FREQ_DATA_REQUESTING) and keeps the values of the listed PIDs. The end of the round is announced as
     * FREQ_DATA_REQUESTING to SAVING_DATA while the status still reads FREQ_DATA_REQUESTING; the listener takes the
     * values and sets the next status. A round asked for while an init or a detection runs is skipped.
     */
    public synchronized void sendCmdsQueueWithFreq(Set<String> cmds, Vector<Integer> pids01, Vector<Integer> pids09) {
        if (job != Job.NONE) return;
        freq01 = new Vector<>(pids01);
        freq09 = new Vector<>(pids09);
        setStatus(STAT.FREQ_DATA_REQUESTING);
        start(Job.FREQ, new ArrayList<>(cmds));
    }

    /** Drops what is queued or awaited; the status is unknown until the next init. */
    public synchronized void setDisconnected() {
        queue.clear();
        pending = null;
        job = Job.NONE;
        alreadyInitialized = false;
        setStatus(null);
    }

    @Override
    public void handleTelegram(char[] buffer) {
        String line = new String(buffer).trim();
        handler.post(() -> receive(line));
    }

    private synchronized void receive(String line) {
        int prompt = line.indexOf('>');
        String text = prompt >= 0 ? line.substring(0, prompt) : line;
        if (pending == null) return;
        if (!text.isEmpty() && !text.equals(pending)) reply.add(text);
        if (prompt < 0) {
            awaitReply();
            return;
        }
        String cmd = pending;
        List<String> lines = new ArrayList<>(reply);
        if (cmd.startsWith("AT")) {
            if (lines.contains("?")) failed = true;
            String first = lines.isEmpty() ? null : lines.get(0);
            if (cmd.equals("ATRV")) currentVoltage = first;
            if (cmd.equals("ATDPN")) currentWorkProtocol = first;
        } else {
            List<String> data = new ArrayList<>();
            for (String l : lines) if (l.matches("[0-9A-F:]+")) data.add(l);
            if (cmd.equals("0100") && data.stream().noneMatch(l -> l.startsWith("4100"))) failed = true;
            String next = decode(cmd, data);
            if (next != null && job != Job.FREQ) queue.addFirst(next);
        }
        if (failed && job == Job.INIT) queue.clear();
        sendNext();
    }

    /** Nothing came for the awaited command: its step fails (a request round just ends with what it has). */
    private synchronized void noReply(int wait) {
        if (wait != waits || pending == null) return;
        failed = true;
        queue.clear();
        sendNext();
    }

    private void awaitReply() {
        int wait = ++waits;
        handler.postDelayed(() -> noReply(wait), REPLY_TIMEOUT_MS);
    }

    private static void clearVehicleData() {
        pid01SupportedSet.clear();
        allPIDsMap.clear();
        currentWorkProtocol = null;
        VidPvs.clear();
        PidPvs.clear();
        tCodes.clear();
    }

    private void start(Job job, List<String> cmds) {
        this.job = job;
        failed = false;
        queue.clear();
        queue.addAll(cmds);
        sendNext();
    }

    private void sendNext() {
        reply.clear();
        pending = queue.poll();
        if (pending != null) {
            lastTxMsg = pending;
            awaitReply();
            for (TelegramWriter writer : writers) writer.writeTelegram(pending.toCharArray());
            return;
        }
        Job done = job;
        job = Job.NONE;
        switch (done) {
            case INIT:
                alreadyInitialized = !failed;
                setStatus(failed ? STAT.INITIALIZE_FAILED : STAT.INITIALIZED);
                break;
            case DETECT:
                setStatus(failed || pid01SupportedSet.isEmpty() ? STAT.PIDS_NOT_DETECTED : STAT.WAIT_FREQ_REQUEST);
                break;
            case FREQ:
                announce(STAT.FREQ_DATA_REQUESTING, STAT.SAVING_DATA);
                break;
            default:
                break;
        }
    }
}
