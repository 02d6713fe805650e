/*
 * Keeps one RFCOMM socket to the door, opened on the serial port service UUID, with a state of 3
 * while connected and 0 otherwise. connect sets 3 on success and 0 on an IOException; write sends
 * bytes on that socket and sets 0 when sending fails.
 */
package com.example.android.BluetoothChat;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.UUID;

/**
 * The RFCOMM link to the door's controller.
 */
public class BluetoothChatService {
	// Serial port service
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int STATE_NONE = 0;
	static final int STATE_CONNECTED = 3;

	private BluetoothSocket mSocket = null;
	private int mState = STATE_NONE;

	public BluetoothChatService(Context context, Handler handler) {
	}

	public synchronized int getState() {
		return mState;
	}

	public synchronized void connect(BluetoothDevice device) {
		try {
			mSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
			mSocket.connect();
			mState = STATE_CONNECTED;
		} catch (IOException e) {
			mState = STATE_NONE;
		}
	}

	/**
	 * Needs an earlier connect, as mSocket is only set there.
	 */
	public synchronized void write(byte[] out) {
		try {
			mSocket.getOutputStream().write(out);
		} catch (IOException e) {
			// The link is lost; the poll connects again
			mState = STATE_NONE;
		}
	}
}
