package com.example.android.BluetoothChat;

import android.app.Activity;
import android.os.Bundle;

/**
 * Tells that a Bluetooth scan is running; the door connects after it.
 */
public class Myalert extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first child of this layout's content shows the R.string.scanning text.
		setContentView(R.layout.myalert);
	}
}
