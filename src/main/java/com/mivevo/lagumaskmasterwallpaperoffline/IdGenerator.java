package com.mivevo.lagumaskmasterwallpaperoffline;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out ids that are unique in this process, for request codes. */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        // Ids start at 1 and turn negative after Integer.MAX_VALUE calls.
        return lastId.incrementAndGet();
    }
}
