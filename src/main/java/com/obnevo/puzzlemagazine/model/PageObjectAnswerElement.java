/*
 * Answer element that stores a string in _answer with a format that defaults to text, optional
 * keyword characters, an action and group id, and colours and stroke widths for drawing its cells.
 */
package com.obnevo.puzzlemagazine.model;

public class PageObjectAnswerElement extends PageObjectElement {
    public String[] keyword_chars;
    public ElementColor select_color = new ElementColor("170,200,230,128");
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public ElementColor border_color = new ElementColor("0,0,0");
    public ElementColor text_color = new ElementColor("90,90,100");
    public ElementColor fixed_color = new ElementColor("50,100,200,30");
    public float grid_stroke_size = 1;
    public float border_stroke_size = 2;
    public String action;
    public String group_id;

    public String _answer;
    static public enum AnswerFormat {
        number,
        text,
    }
    public AnswerFormat _format = AnswerFormat.text;
}
