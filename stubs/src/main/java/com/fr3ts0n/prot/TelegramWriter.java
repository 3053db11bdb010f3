package com.fr3ts0n.prot;

/** Stand-in for the OBD library's telegram writer (not served by any registry), written from the SDK's callers only. */
public interface TelegramWriter {
    int writeTelegram(char[] buffer);

    int writeTelegram(char[] buffer, int type, Object id);
}
