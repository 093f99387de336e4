/*
 * Three scale modes, each carrying a fixed integer id from 0 to 2.
 */
package com.obnevo.puzzlemagazine;

public enum ScaleMode{
	Default(0),NoScale(1), Magnetic(2);
	public int id = 0;
	ScaleMode(int aId){
		id = aId;
	}
}
