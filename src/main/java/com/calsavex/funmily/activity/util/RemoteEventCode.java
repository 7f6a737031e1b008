/*
 * Integer codes for remote-control events, grouped by hundreds. 100 to 110 cover power, volume,
 * menu, the four arrows, ok, home and back. 200 to 207 cover setting, location, size, background,
 * recording, select and calling. 300 to 311 cover the digits 0 to 9 plus delete and OK.
 */
package com.calsavex.funmily.activity.util;

public class RemoteEventCode {
	public final static int power = 100;
	public final static int volumeUp = 101;
	public final static int volumeDown = 102;
	public final static int menu = 103;
	public final static int left = 104;
	public final static int up = 105;
	public final static int right = 106;
	public final static int down = 107;
	public final static int ok = 108;
	public final static int home = 109;
	public final static int back = 110;
	public final static int setting = 200;
	public final static int location = 201;
	public final static int size = 202;
	public final static int background = 203;
	public final static int recordVideo = 204;
	public final static int record = 205;
	public final static int select = 206;
	public final static int calling = 207;
	public final static int num0 = 300;
	public final static int num1 =301;
	public final static int num2 = 302;
	public final static int num3 = 303;
	public final static int num4 = 304;
	public final static int num5 = 305;
	public final static int num6 = 306;
	public final static int num7 = 307;
	public final static int num8 = 308;
	public final static int num9 = 309;
	public final static int numDel = 310;
	public final static int numOK = 311;
}
