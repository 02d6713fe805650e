package com.example.android.BluetoothChat;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.provider.Settings;

import java.io.InputStream;
import java.time.Duration;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts PollingService as Android does on the tablet, with Robolectric as Android and its
 * Bluetooth shadows as the door, and prints each character that reaches the door.
 * Properties: android.id, door.address, seconds (of polling, default 60).
 */
@RunWith(RobolectricTestRunner.class)
public class DoorExample {
	@Test
	public void run() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, System.getProperty("android.id", "tab1"));
		GlobalData.pairedAddress = System.getProperty("door.address", "00:11:22:33:44:55");
		PollingService service = Robolectric.buildService(PollingService.class).create().startCommand(0, 1).get();
		// The service's poll handler; its looper runs the polls on simulated time.
		Handler polls = ReflectionHelpers.getField(service, "handler");
		// The sink of a socket made for the paired device gets the bytes the service writes to the
		// door.
		InputStream door = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(GlobalData.pairedAddress)
				.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
		// Gives the first request, sent on a real thread, time to reach the server.
		Thread.sleep(500);
		for (int second = 0; second < Integer.getInteger("seconds", 60); second++) {
			shadowOf(polls.getLooper()).idleFor(Duration.ofSeconds(1));
			// Then runs what the polls posted to the main thread.
			shadowOf(getMainLooper()).idle();
			while (door.available() > 0) {
				System.out.println("door <- " + (char) door.read());
			}
		}
	}
}
