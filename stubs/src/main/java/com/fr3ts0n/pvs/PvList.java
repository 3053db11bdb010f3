package com.fr3ts0n.pvs;

import java.util.concurrent.ConcurrentSkipListMap;

/** Stand-in for the OBD library's process-value list (not served by any registry), written from the SDK's callers only:
 *  values by key (a PID or a trouble code), read through values. */
public class PvList extends ConcurrentSkipListMap<Object, Object> {
}
