/*
 * Callback interface whose implementer is told when a button or a checkbox is pressed.
 */
package com.obnevo.puzzlemagazine.model;

import com.obnevo.puzzlemagazine.Button;
import com.obnevo.puzzlemagazine.Checkbox;

public interface ActiveComponentListener {
	void buttonPressed(Button btn);
	void checkboxPressed(Checkbox obj);
}
