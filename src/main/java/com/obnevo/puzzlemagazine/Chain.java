/*
 * Pairs a list of points with an ElementColor for one chain.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Point;

import com.obnevo.puzzlemagazine.model.ElementColor;

import java.util.ArrayList;

class Chain{
	public ArrayList<Point> items;
	public ElementColor color;
}
