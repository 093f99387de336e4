/*
 * Button element whose press and background colours are the shared PageObjectChampionElement
 * instances themselves, not copies; the constructor starts it with empty text and round at 0.
 */
package com.obnevo.puzzlemagazine.model;

public class PageObjectButtonElement extends PageObjectElement {
    public String text;
    public float round;
    public ElementColor text_color = new ElementColor("255,255,255");
    public ElementColor press_color = PageObjectChampionElement.light_magenta;
    public ElementColor background_color = PageObjectChampionElement.dark_magenta;

    public String icon;

    public PageObjectButtonElement() {
        round = 0;
        text = "";
    }
}
