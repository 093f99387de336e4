/*
 * Immutable holder of four values of independent types, exposed as public final fields.
 */
package com.obnevo.puzzlemagazine.util;

public final class Quartet<A, B, C, D> {
    public final A A;
    public final B B;
    public final C C;
    public final D D;

    public Quartet(A a, B b, C c, D d) {
        this.A = a;
        this.B = b;
        this.C = c;
        this.D = d;
    }
}
