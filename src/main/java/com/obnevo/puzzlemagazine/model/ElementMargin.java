/*
 * Parses a comma-separated margin in CSS shorthand order: one value for every side, two for
 * vertical then horizontal, three for top, horizontal and bottom, four for top, right, bottom,
 * left.
 */
package com.obnevo.puzzlemagazine.model;

public class ElementMargin {
	public int top, right, buttom, left;

	public ElementMargin(String margin) {
		// Null keeps all sides at 0; parts are not trimmed, so spaces throw NumberFormatException.
		if(margin == null) return;
        String[] tlbr = margin.split(",");
        if(tlbr.length==1) {
        	top = right = buttom = left = Integer.parseInt(tlbr[0]);
        }
        else if(tlbr.length==2) {
        	buttom = top = Integer.parseInt(tlbr[0]);
        	left = right = Integer.parseInt(tlbr[1]);
        }
        else if(tlbr.length==3) {
        	top = Integer.parseInt(tlbr[0]);
        	left = right = Integer.parseInt(tlbr[1]);
        	buttom = Integer.parseInt(tlbr[2]);
         }
        else if(tlbr.length>=4) {
            top = Integer.parseInt(tlbr[0]);
            right = Integer.parseInt(tlbr[1]);
            buttom = Integer.parseInt(tlbr[2]);
            left = Integer.parseInt(tlbr[3]);
        }
	}

}
