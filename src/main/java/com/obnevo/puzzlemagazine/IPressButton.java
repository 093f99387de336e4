/*
 * Callback receiving an id and the SButton that was pressed.
 */
package com.obnevo.puzzlemagazine;

public interface IPressButton {

	void itemPressed(int id, SButton button);

}
