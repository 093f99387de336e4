/*
 * Rank table element with colours for borders, text, the owner and a set of column tabs. The tab
 * colours reuse palette values, but each is built as a new ElementColor object.
 */
package com.obnevo.puzzlemagazine.model;

public class PageObjectChampionRankElement extends PageObjectChampionElement {

    /**
     * Hides the inherited static dark_gray, so PageObjectChampionRankElement.dark_gray resolves
     * here, built from the same value as the parent's dark_deep_gray.
     */
    public static ElementColor dark_gray = new ElementColor(0xFF7F8C8D);
    public ElementColor border_color = new ElementColor("0,0,0");
    public ElementColor text_color = new ElementColor("90,90,100");
    public ElementColor owner_color = new ElementColor("50,100,200,30");
    public ElementColor pos_tab_color = new ElementColor(0xFF7F8C8D);
    public ElementColor name_top_tab_color = new ElementColor(0xFF2ECC71);
    public ElementColor name_tab_color = new ElementColor(0xFF27AE60);
    public ElementColor rank_tab_color = new ElementColor(0xFF3498DB);
    public ElementColor achiv_tab_color = new ElementColor(0xFF2C3E50);
    public ElementColor games_tab_color = new ElementColor(0xFF9B59B6);
    public ElementColor wins_tab_color = new ElementColor(0xFF2ECC71);
    public ElementColor loses_tab_color = new ElementColor(0xFFE74C3C);
    public ElementColor draws_tab_color = new ElementColor(0xFFBDC3C7);
}
