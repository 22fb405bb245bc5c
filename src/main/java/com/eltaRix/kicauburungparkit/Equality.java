package com.eltaRix.kicauburungparkit;

final class Equality {

    private Equality() {
    }

    /**
     * Null-safe equals: two nulls are equal, a null and a non-null are not.
     */
    static boolean equal(final Object a, final Object b) {
        // a == b covers both two nulls and the same object, so equals is only called on a non-null
        // a.
        return (a == b) || ((a != null) && a.equals(b));
    }
}
