package com.obnevo.puzzlemagazine;

/**
 * Pairs a value's previous state with its current one.
 */
public class HistoryItem<T> {
	T last;
	T current;
	public HistoryItem(T l, T a) {
		last = l;
		current = a;
	}
}
