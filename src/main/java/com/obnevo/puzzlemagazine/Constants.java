/*
 * Shared string keys and integer codes: a shop-update broadcast action with three extra keys, four
 * distinct outcomes for shop updates and magazine downloads, and the system action names for
 * connectivity change, screen-on and boot-completed.
 */
package com.obnevo.puzzlemagazine;

public final class Constants {
	
	public static final String BROADCAST_ACTION = "com.obnevo.puzzlemagazine.UPDATE_SHOP";
	public static final String RESPONSE_SUCCESS_RESULT = "com.obnevo.puzzlemagazine.SUCCESS_RESULT";
	public static final String RESPONSE_MAGAZINE_ID = "com.obnevo.puzzlemagazine.MAGAZINE_ID";
	public static final String RESPONSE_RETURN = "com.obnevo.puzzlemagazine.RESPONSE_RETURN";
	
	/**
	 * The four codes run 0 to 3 with no repeats, so success and error can be told apart for each
	 * operation.
	 */
	public static final int SHOP_UPDATE_COMPLETE = 0;
	public static final int SHOP_UPDATE_ERROR = 1;
	public static final int MAGAZINE_DOWNLOAD_COMPLETE = 2;
	public static final int MAGAZINE_DOWNLOAD_ERROR = 3;
	
	public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
	public static final String SCREEN_ON_ACTION = "android.intent.action.SCREEN_ON";
	public static final String BOOT_COMPLETE = "android.intent.action.BOOT_COMPLETED";
}
