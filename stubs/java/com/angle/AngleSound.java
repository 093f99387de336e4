// Plain stand-in for the com.angle engine's sound effect: it keeps nothing and play() is silent.
package com.angle;

import android.content.Context;

public class AngleSound {
	public AngleSound(Context context, int resourceID) {
	}

	public void play(float volume) {
	}
}
