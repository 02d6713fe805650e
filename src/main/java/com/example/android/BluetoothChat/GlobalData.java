package com.example.android.BluetoothChat;

/**
 * The state that the app's parts share.
 */
public class GlobalData {
	/**
	 * Static, so values outlive a test; PollingServiceTest resets them before each one.
	 */
	public static String pairedAddress = "";
	public static int globalState = 0;
	public static boolean isSearching = false;
	public static boolean isMultiple = false;
	public static BluetoothChatService mChatService = null;
}
