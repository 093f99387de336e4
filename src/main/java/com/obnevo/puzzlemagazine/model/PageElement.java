/*
 * Base for every item placed on a page, holding its id, position, size, language, visibility and
 * extension flag, and a platform value that defaults to PLATFORM_ALL.
 */
package com.obnevo.puzzlemagazine.model;

public class PageElement {
    public static final int PLATFORM_ALL     = 0;
    public static final int PLATFORM_ANDROID = 1;
    public static final int PLATFORM_IOS     = 2;

    public String id;
    public int x;
    public int y;
    public int width;
    public int height;
    public String language;
    public boolean visible = true;
    public boolean canExtends;
    public int platform = PLATFORM_ALL;
}
