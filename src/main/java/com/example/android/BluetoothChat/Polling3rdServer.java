package com.example.android.BluetoothChat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches one command from the command server.
 */
public class Polling3rdServer extends Thread {
	private String strUrl = "";
	private String strResult = "";

	public void Setting(String url, String ipAddress, String success) {
		// The system property svr3.url takes the place of the server's scheme and host
		String server = System.getProperty("svr3.url");
		if (server != null) {
			url = url.replaceFirst("^[^:/]+://[^/]+", server);
		}
		strUrl = url + ipAddress + "&success=" + success;
	}

	@Override
	public void run() {
		// Cleared first, so a failed or non-200 request gives an empty result.
		strResult = "";
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
			// A server that doesn't answer ends the request, so that polling goes on
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// "\\A" makes the whole body one token; an empty body gives "".
				Scanner scanner = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
				strResult = scanner.hasNext() ? scanner.next() : "";
			}
			conn.disconnect();
		} catch (IOException e) {
			// The result stays empty
		}
	}

	public String getResult() {
		return strResult;
	}
}
