package com.valterio.laguhits2019.offline;

import java.util.concurrent.atomic.AtomicInteger;

// A fresh request code for each PendingIntent, so equal intents don't share one.
public final class RequestCodeGenerator {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodeGenerator() {
    }

    public static int next() {
        return LAST.incrementAndGet();
    }
}
