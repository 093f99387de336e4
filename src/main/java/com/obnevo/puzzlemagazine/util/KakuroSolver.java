/*
 * Declares an empty public class with no fields or methods.
 */
package com.obnevo.puzzlemagazine.util;

public class KakuroSolver {
}
