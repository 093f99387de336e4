/*
 * Immutable holder of two values, exposed as public final fields.
 */
package com.obnevo.puzzlemagazine.util;

public final class Pair<A, B> {
    public final A A;
    public final B B;

    public Pair(A a, B b) {
        this.A = a;
        this.B = b;
    }
}
