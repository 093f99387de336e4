/*
 * Stores a color as 0–255 integer channels plus matching 0–1 float channels, built from a packed
 * ARGB long, an "r,g,b[,a]" string or three ints, and packs it back into an Android color int with
 * Color.argb. The static constants are shared mutable instances, so setA on one changes it for
 * every user. getContrast picks and caches black or white from perceived brightness.
 */
package com.obnevo.puzzlemagazine.model;

import android.graphics.Color;

public class ElementColor {
    public static ElementColor
            COLOR_WHITE = new ElementColor(255,255,255),
            COLOR_BLACK = new ElementColor(0,0,0),
            light_light_blue = new ElementColor(0xFF9CDAF6L),
            light_blue = new ElementColor(0xFF3498DBL),
            dark_blue = new ElementColor(0xFF2980B9L),
            dark_deep_blue = new ElementColor(0xFF2C3E50L),
            light_gray_green = new ElementColor(0xFF1ABC9CL),
            dark_gray_green = new ElementColor(0xFF16A085L),
            light_green = new ElementColor(0xFF2ECC71L),
            dark_green = new ElementColor(0xFF27AE60L),
            light_yellow = new ElementColor(0xFFF1C40FL),
            dark_yellow = new ElementColor(0xFFF39C12L),
            light_orange = new ElementColor(0xFFE67E22L),
            dark_orange = new ElementColor(0xFFD35400L),
            light_red = new ElementColor(0xFFE74C3CL),
            dark_red = new ElementColor(0xFFC0392BL),
    		light_magenta = new ElementColor(0xFF9B59B6L),
    		dark_magenta = new ElementColor(0xFF8E44ADL),
    		dark_deep_magenta = new ElementColor(0xFF652680L),
    		light_gray = new ElementColor(0xFFBDC3C7L),
    		dark_gray = new ElementColor(0xFF95A5A6L),
			dark_deep_gray = new ElementColor(0xFF7F8C8DL);
			
    public int a = 255;
    public int r;
    public int g;
    public int b;
    public float fa = 1;
    public float fr;
    public float fg;
    public float fb;
    /**
     * Filled lazily by getContrast and never cleared; the brightness test ignores alpha, so setA
     * leaves it valid, but direct writes to r, g or b do not update it.
     */
    ElementColor contrast;

    /**
     * Takes each byte of a 0xAARRGGBB value; e.g. 0x80FF0000L gives a=128, r=255, g=0, b=0.
     */
    public ElementColor(long color) {
        this.a = (int) ((color>>24)&0xFF);
        this.r = (int) ((color>>16)&0xFF);
        this.g = (int) ((color>>8)&0xFF);
        this.b = (int) ((color>>0)&0xFF);
        fa = a/255f;
        fr = r/255f;
        fg = g/255f;
        fb = b/255f;
    }

    /**
     * Null, or fewer than three parts, leaves opaque black (channels 0, alpha 255); exactly four
     * parts set alpha while five or more ignore it, and parts are not trimmed, so "0, 0, 0" throws
     * NumberFormatException.
     */
    public ElementColor(String color) {
        if(color == null) return;
        String[] rgb = color.split(",");
        if(rgb.length>=3) {
            this.r = Integer.parseInt(rgb[0]);
            this.g = Integer.parseInt(rgb[1]);
            this.b = Integer.parseInt(rgb[2]);
            if(rgb.length == 4) {
                this.a = Integer.parseInt(rgb[3]);
            }
        }
        fr = r/255f;
        fg = g/255f;
        fb = b/255f;
        fa = a/255f;
    }
    /**
     * Alpha stays at 255 and fa at 1 from the field initialisers.
     */
    public ElementColor(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
        fr = r/255f;
        fg = g/255f;
        fb = b/255f;
    }
    public int getColor() {
        return Color.argb(a, r, g, b);
    }
    /**
     * Scales only RGB and keeps alpha; r=200 with f=0.5 gives 100, with fractions truncated.
     */
    public int getMultiplied(float f) {
        return Color.argb(a, (int)(r*f), (int)(g*f), (int)(b*f));
    }

    /**
     * Keeps float and int alpha in step; 0.1 gives a=25 because 25.5 is truncated.
     */
    public void setA(float alpha) {
        fa = alpha;
        a = (int)(fa*255);
    }
    public ElementColor getContrast(){
        if(contrast!=null) return contrast;
        // Integer weights sum to 1000, so c stays in 0–255; (255,0,0) gives 76245/1000=76, below
        // 128, so the contrast is white.
        int c = (r*299+g*587+b*114)/1000;
        contrast = c<128 ? COLOR_WHITE : COLOR_BLACK ;
        return contrast;
    }

    /**
     * Compares the four integer channels only; float fields and the cached contrast are ignored.
     */
    @Override
    public boolean equals(Object obj)
    {
        if(obj==null) return false;
        if(obj==this) return true;
        if(!(obj instanceof ElementColor))
            return false;
        ElementColor col = (ElementColor) obj;
        return col.r == r && col.g == g && col.b == b && col.a == a;
    }
}
