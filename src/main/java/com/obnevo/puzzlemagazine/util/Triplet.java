/*
 * Immutable holder of three values, exposed as public final fields.
 */
package com.obnevo.puzzlemagazine.util;

public final class Triplet<A, B, C> {
    public final A A;
    public final B B;
    public final C C;

    public Triplet(A a, B b, C c) {
        this.A = a;
        this.B = b;
        this.C = c;
    }
}
