/*
 * Page object with link, phone, SMS number and code fields, a placement format defaulting to 1,
 * and a placeholder flag.
 */
package com.obnevo.puzzlemagazine.model;

public class PageObjectAdvertiseElement extends PageObjectElement {
    public int _place_format = 1;
    public String _url;
    public String _tel_number;
    public String _sms_number;
    public String _sms_code;
    public boolean _placeholder;
}
