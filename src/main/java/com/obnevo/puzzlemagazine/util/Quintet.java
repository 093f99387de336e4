/*
 * Immutable holder of five values of independent types, each set once in the constructor and
 * exposed as public final fields.
 */
package com.obnevo.puzzlemagazine.util;

public final class Quintet<A, B, C, D, E> {
    public final A A;
    public final B B;
    public final C C;
    public final D D;
    public final E E;

    public Quintet(A a, B b, C c, D d, E e) {
        this.A = a;
        this.B = b;
        this.C = c;
        this.D = d;
        this.E = e;
    }
}
