/*
 * Callback for a finished login, given an int type, and for disconnection.
 */
package com.obnevo.puzzlemagazine;

public interface IAuthDone {
	public void onLoginDone(int type);

	public void onDisconnect();
}
