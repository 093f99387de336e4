/*
 * Immutable holder of six values of independent types, each set once in the constructor and
 * exposed as a public final field.
 */
package com.obnevo.puzzlemagazine.util;

public final class Sextet<A, B, C, D, E, F> {
    public final A A;
    public final B B;
    public final C C;
    public final D D;
    public final E E;
    public final F F;

    public Sextet(A a, B b, C c, D d, E e, F f) {
        this.A = a;
        this.B = b;
        this.C = c;
        this.D = d;
        this.E = e;
        this.F = f;
    }
}
