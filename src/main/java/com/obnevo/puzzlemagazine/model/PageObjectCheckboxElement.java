/*
 * Checkbox element with colours, a stroke size, label text, a checked flag and two string
 * parameters read through getters.
 */
package com.obnevo.puzzlemagazine.model;

public class PageObjectCheckboxElement extends PageObjectElement {
    public ElementColor select_color = new ElementColor("46,204,113");
    public ElementColor cell_color = new ElementColor("255,255,255,127");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public ElementColor text_color = new ElementColor("0,0,0");
    public float grid_stroke_size = 8;
    public String text = "";
    public String _param1;
    public String _param2;

    public boolean isChecked;

    public String getParam1() {
        return _param1;
    }

    /**
     * Parses _param1 as a decimal int. A non-numeric or null value gives 0, since Integer.parseInt
     * throws NumberFormatException for both.
     */
    public int getParam1Int() {
        try {
            return Integer.parseInt(_param1);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getParam2() {
        return _param2;
    }
}
