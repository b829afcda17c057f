package com.mivevo.lagumaskmasterwallpaperoffline;

/** Null-safe equality. */
final class EqualityHelper {

    private EqualityHelper() {
    }

    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
