package com.caldatro.orp;

import java.util.HashMap;
import java.util.Map;

/** Holds pending mic-start continuations under increasing ids until they are taken or cancelled. */
public final class MicStartRegistry<T> {
  private final Map<Long, T> pending = new HashMap<>();
  private long nextId;

  public synchronized long register(T continuation) {
    // Ids start at 1 and only grow, so a cleared or taken id is never handed out again while the
    // counter lasts.
    nextId += 1L;
    pending.put(nextId, continuation);
    return nextId;
  }

  public synchronized T take(long id) {
    return pending.remove(id);
  }

  /**
   * Drops every continuation without running it; later take calls for those ids return null.
   */
  public synchronized void cancelPending() {
    pending.clear();
  }
}
