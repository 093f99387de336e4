/*
 * Holds app-wide preferences as mutable static fields that other code reads directly.
 * initSettingsListener loads every field from the package's default shared preferences file and
 * sets inited when it finishes. The two setters each change one field and write it to the same
 * file straight away. Each field initialiser matches the default used when its key is absent, so
 * values read the same before and after a load of an empty file.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	public static boolean IS_PAGE_LOCKED = false;
	public static float KEYBOARD_SIZE = 1.0f;
	public static float MAIN_FONT_SIZE = 1.0f;
	public static boolean USE_SOUND = true;
	public static boolean PLAY_SOUND_ON_CORRECT = true;
	public static boolean SCAN_VIBRO_ON_CORRECT = true;
	public static boolean NO_FOUR_HIGHLIGHT = true;
	public static boolean JUMP_NEXT_WORD = true;
	public static boolean KEEP_SCREEN_ON = false;
	public static boolean JAPAN_KEYBOARD = true;
	public static boolean JAPAN_DOCK_TASK = true;
	public static boolean JAPAN_AUTO_HELP = true;
	public static int BACKGROUND_CHECK = 1;
	public static boolean KEYBOARD_VISIBLE_BUTTONS = true;
	public static boolean LIGHT_IN_NOTIFY = true;
	public static int CROSS_FONT = 1;
	public static boolean VOLUME_ZOOM = false;
	public static boolean ALWAYS_SMALL_DIGIT = false;
	public static int FORCE_LANGUAGE = 0;

	public static boolean SOCIAL_BUTTONS = false;
	public static boolean CHAMP_BUTTONS = false;
	public static boolean AD_BUTTONS = true;

	public static int KEYWORDS_EXT_HINT = 0;
	public static boolean EXTERNAL_STORAGE = false;
	public static boolean VIDEO_AD = true;
	public static boolean WI_FI_ONLY = false;

	/**
	 * Set to true only at the end of initSettingsListener and never reset here, so it marks that
	 * stored values have been loaded at least once.
	 */
	public static boolean inited = false;

	public static void initSettingsListener (Context context) {
		// Android's default shared preferences use the "<package>_preferences" file name, so this
		// reads the same store as the default preferences.
		String preferenceFileName = context.getPackageName() + "_preferences";
		SharedPreferences preferences = context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
		Settings.USE_SOUND = preferences.getBoolean("USE_SOUND", true);
		Settings.SCAN_VIBRO_ON_CORRECT = preferences.getBoolean("SCAN_VIBRO_ON_CORRECT", true);
		Settings.PLAY_SOUND_ON_CORRECT = preferences.getBoolean("PLAY_SOUND_ON_CORRECT", true);
		Settings.JUMP_NEXT_WORD = preferences.getBoolean("JUMP_NEXT_WORD", true);
		// The sizes are stored as strings and parsed here. A missing key gives "1", which parses
		// to 1.0.
		Settings.KEYBOARD_SIZE = Float.parseFloat(preferences.getString("KEYBOARD_SIZE", "1"));
		Settings.NO_FOUR_HIGHLIGHT = preferences.getBoolean("NO_FOUR_HIGHLIGHT", true);
		Settings.MAIN_FONT_SIZE = Float.parseFloat(preferences.getString("MAIN_FONT_SIZE", "1"));
		Settings.IS_PAGE_LOCKED = preferences.getBoolean("IS_PAGE_LOCKED", false);
		Settings.KEEP_SCREEN_ON = preferences.getBoolean("KEEP_SCREEN_ON", false);
		Settings.JAPAN_AUTO_HELP = preferences.getBoolean("JAPAN_AUTO_HELP", true);
		Settings.JAPAN_KEYBOARD = preferences.getBoolean("JAPAN_KEYBOARD", true);
		Settings.JAPAN_DOCK_TASK = preferences.getBoolean("JAPAN_DOCK_TASK", true);
		Settings.KEYBOARD_VISIBLE_BUTTONS = preferences.getBoolean("KEYBOARD_VISIBLE_BUTTONS", true);
		Settings.LIGHT_IN_NOTIFY = preferences.getBoolean("LIGHT_IN_NOTIFY", true);
		Settings.VOLUME_ZOOM = preferences.getBoolean("VOLUME_ZOOM", false);
		Settings.ALWAYS_SMALL_DIGIT = preferences.getBoolean("ALWAYS_SMALL_DIGIT", false);
		Settings.SOCIAL_BUTTONS = preferences.getBoolean("SOCIAL_BUTTONS", false);
		Settings.CHAMP_BUTTONS = preferences.getBoolean("CHAMP_BUTTONS", false);
		Settings.AD_BUTTONS = preferences.getBoolean("AD_BUTTONS", true);
		Settings.VIDEO_AD = preferences.getBoolean("VIDEO_AD", true);
		Settings.EXTERNAL_STORAGE = preferences.getBoolean("EXTERNAL_STORAGE", false);
		Settings.WI_FI_ONLY = preferences.getBoolean("WI_FI_ONLY", false);

		// The numeric choices are parsed in order inside one try block, and the first unparsable
		// value stops the rest. For example, a bad BACKGROUND_CHECK leaves newFont already parsed,
		// but KEYWORDS_EXT_HINT and FORCE_LANGUAGE keep their previous values. A bad CROSS_FONT
		// leaves newFont at 1.
		int newFont = 1;
		try {
			newFont = Integer.parseInt(preferences.getString("CROSS_FONT", "1"));
			BACKGROUND_CHECK = Integer.parseInt(preferences.getString("BACKGROUND_CHECK", "1"));
			Settings.KEYWORDS_EXT_HINT = Integer.parseInt(preferences.getString("KEYWORDS_EXT_HINT", "0"));
			Settings.FORCE_LANGUAGE = Integer.parseInt(preferences.getString("FORCE_LANGUAGE", "0"));
		} catch (NumberFormatException e) {}
		// The cross font is rebuilt only when the value changes. A stored "2" with CROSS_FONT at 1
		// sets it to 2 and calls Game.initCrossFont, while a second load with "2" skips the call.
		if (newFont != Settings.CROSS_FONT) {
			Settings.CROSS_FONT = newFont;
			Game.initCrossFont();
		}

		inited = true;
	}

	public static void setLockPage (Context context, boolean isLock) {
		final String preferenceFileName = context.getPackageName() + "_preferences";
		SharedPreferences preferences =
				context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The static field changes before the write, so readers see the new value at once. commit
		// writes synchronously, and its boolean result is ignored.
		Settings.IS_PAGE_LOCKED = isLock;
		editor.putBoolean("IS_PAGE_LOCKED", isLock);
		editor.commit();
	}

	/**
	 * Follows the same pattern as setLockPage, for the JAPAN_KEYBOARD key that
	 * initSettingsListener reads back.
	 */
	public static void setJapanKeyboard (Context context, boolean flag) {
		final String preferenceFileName = context.getPackageName() + "_preferences";
		SharedPreferences preferences =
				context.getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		Settings.JAPAN_KEYBOARD = flag;
		editor.putBoolean("JAPAN_KEYBOARD", flag);
		editor.commit();
	}
}
