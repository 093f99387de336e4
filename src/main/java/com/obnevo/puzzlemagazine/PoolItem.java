/*
 * Holds a bitmap together with a date in two package-visible fields.
 */
package com.obnevo.puzzlemagazine;

import android.graphics.Bitmap;

import java.util.Date;

class PoolItem {
    Bitmap bmp;
    Date date;
}
