/*
 * Single-method callback receiving an int value and a name.
 */
package com.obnevo.puzzlemagazine;

public interface RewardedVCallback {
	void finished(int value, String name);
}
