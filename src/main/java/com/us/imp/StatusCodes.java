package com.us.imp;

/**
 * Status codes reported with ad events, as plain static ints.
 */
public final class StatusCodes {

	public static int CODE_LOAD = 1300;
	public static int CODE_CLICK_VIEW = 1306;
	public static int CODE_1308 = 1308;
	public static int CODE_SKIP = 1307;
	public static int CODE_1309 = 1309;
	public static int CODE_IMPRESSION = 1304;
	public static int CODE_REPLAY = 1400;
	public static int CODE_END_IMPRESSION = 1305;
}
