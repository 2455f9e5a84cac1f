package com.crm.rely.backend.util;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

/**
 * Runs work in the calling thread while holding a lock per key, so work on one key never overlaps.
 */
public final class SynchronizedKey {
    private static final Interner<String> LOCKS = Interners.newWeakInterner();

    private SynchronizedKey() {
    }

    /**
     * Runs the thread's task in the caller's thread (the thread itself is never started), so the
     * caller's transaction covers it.
     */
    public static void exec(String key, Thread task) {
        if (task == null) {
            return;
        }
        synchronized (LOCKS.intern(key == null ? "" : key)) {
            task.run();
        }
    }
}
