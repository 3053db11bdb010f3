package com.fr3ts0n.prot;

/** Stand-in for the OBD library's telegram listener (not served by any registry), written from the SDK's callers only. */
public interface TelegramListener {
    /** One received line of the adapter, spaces removed; the prompt arrives as its own telegram ending in '>'. */
    void handleTelegram(char[] buffer);
}
