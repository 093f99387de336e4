/*
 * Base class for the Champion element subtypes, plus a palette of shared static colours built from
 * packed integers in light and dark variants. Subclasses inherit the palette, and
 * PageObjectButtonElement uses two of these objects as defaults. They are shared references, so
 * any change made through one of them is seen by every element holding it.
 */
package com.obnevo.puzzlemagazine.model;

public class PageObjectChampionElement extends PageObjectElement {

    /**
     * These fields are static but not final, so reassigning one affects only objects whose
     * initializers read it afterwards.
     */
    public static ElementColor light_light_blue = new ElementColor(0xFF9CDAF6);
    public static ElementColor light_blue = new ElementColor(0xFF3498DB);
    public static ElementColor dark_blue = new ElementColor(0xFF2980B9);
    public static ElementColor dark_deep_blue = new ElementColor(0xFF2C3E50);
    public static ElementColor light_gray_green = new ElementColor(0xFF1ABC9C);
    public static ElementColor dark_gray_green = new ElementColor(0xFF16A085);
    public static ElementColor light_green = new ElementColor(0xFF2ECC71);
    public static ElementColor dark_green = new ElementColor(0xFF27AE60);
    public static ElementColor light_yellow = new ElementColor(0xFFF1C40F);
    public static ElementColor dark_yellow = new ElementColor(0xFFF39C12);
    public static ElementColor light_orange = new ElementColor(0xFFE67E22);
    public static ElementColor dark_orange = new ElementColor(0xFFD35400);
    public static ElementColor light_red = new ElementColor(0xFFE74C3C);
    public static ElementColor dark_red = new ElementColor(0xFFC0392B);
    public static ElementColor light_magenta = new ElementColor(0xFF9B59B6);
    public static ElementColor dark_magenta = new ElementColor(0xFF8E44AD);
    public static ElementColor dark_deep_magenta = new ElementColor(0xFF652680);
    public static ElementColor light_gray = new ElementColor(0xFFBDC3C7);
    public static ElementColor dark_gray = new ElementColor(0xFF95A5A6);
    public static ElementColor dark_deep_gray = new ElementColor(0xFF7F8C8D);

}
