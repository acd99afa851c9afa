package com.us.imp;

/**
 * Status codes as plain static ints. Each field's name repeats its value.
 */
public final class StatusCodes {

	public static int CODE_1300 = 1300;
	public static int CODE_1306 = 1306;
	public static int CODE_1308 = 1308;
	public static int CODE_1307 = 1307;
	public static int CODE_1309 = 1309;
	public static int CODE_1304 = 1304;
	public static int CODE_1400 = 1400;
	public static int CODE_1305 = 1305;
}
