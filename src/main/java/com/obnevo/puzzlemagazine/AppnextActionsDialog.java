/*
 * An empty ScreenObject subclass that adds no fields or behavior.
 */
package com.obnevo.puzzlemagazine;

public class AppnextActionsDialog extends ScreenObject {
}
