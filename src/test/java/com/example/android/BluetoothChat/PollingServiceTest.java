/*
 * Runs PollingService under Robolectric against a local HTTP server that answers each request with
 * the next queued reply and records every request URI, while the Bluetooth shadow's socket output
 * stands for the door. Each test queues replies, calls start, then advances the poll thread's
 * looper in virtual milliseconds with idle, and checks request counts, query strings, the
 * connection state and the bytes sent to the door. setUp must run first: it points the service at
 * the server and resets the shared static state.
 */
package com.example.android.BluetoothChat;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PollingServiceTest {
	private static final String DOOR = "00:11:22:33:44:55";
	private static final String ASKED = "/asp_sam/api/get_cmd.aspx?ip_address=tab1&success=";

	private final LinkedList<String> replies = new LinkedList<String>();
	/**
	 * Synchronized because server executor threads add to it while the test thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Released at the end of the silent-server test to free a held request.
	 */
	private final CountDownLatch held = new CountDownLatch(1);
	private volatile boolean answered;
	private HttpServer server;
	private ServiceController<PollingService> controller;

	@Before
	public void setUp() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			String reply = replies.isEmpty() ? "" : replies.poll();
			// A reply of "!hold" is held back for up to 30 s
			if (reply.equals("!hold")) {
				try {
					held.await(30, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				answered = true;
			}
			byte[] body = reply.getBytes();
			// A reply of "!500" is sent as a server error
			exchange.sendResponseHeaders(reply.equals("!500") ? 500 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		// Polling3rdServer swaps the scheme and host of its URL for this value, so every poll
		// reaches this server.
		System.setProperty("svr3.url", "http://127.0.0.1:" + server.getAddress().getPort());
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "tab1");
		// GlobalData and PollingService keep static state, set here so each test starts from the
		// same values.
		GlobalData.pairedAddress = DOOR;
		GlobalData.globalState = 0;
		GlobalData.isSearching = false;
		GlobalData.isMultiple = false;
		ReflectionHelpers.setStaticField(PollingService.class, "inConnectFlag", 0);
		ReflectionHelpers.setStaticField(PollingService.class, "inConnectCount", 0);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private static String reply(String ip, String command) {
		return "{\"ip\":\"" + ip + "\",\"command\":\"" + command + "\"}";
	}

	/** Starts the service as Android does and waits for the first poll. */
	private void start() throws InterruptedException {
		controller = Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
		awaitRequests(1);
	}

	/** Waits for the server to get that many requests, then for the poll to end. */
	private void awaitRequests(int count) throws InterruptedException {
		waitForRequests(count);
		// Runs what is due now on both loopers so the finished poll is handled before the count is
		// checked; the exact count also catches extra polls.
		idle(0);
		assertEquals(count, requests.size());
	}

	private void waitForRequests(int count) throws InterruptedException {
		for (int i = 0; i < 500 && requests.size() < count; i++) {
			Thread.sleep(10);
		}
	}

	private Looper pollLooper() {
		Handler handler = ReflectionHelpers.getField(controller.get(), "handler");
		return handler.getLooper();
	}

	/** Lets the given time pass on the service's poll thread and waits for its polls. */
	private void idle(long millis) {
		shadowOf(pollLooper()).idleFor(Duration.ofMillis(millis));
		shadowOf(getMainLooper()).idle();
	}

	private static BluetoothSocket socket() throws IOException {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DOOR)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private static String door() throws IOException {
		// Drains the bytes written to the door so far, so each call returns only what was sent
		// since the previous one.
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		byte[] sent = new byte[sink.available()];
		sink.read(sent);
		return new String(sent);
	}

	@Test
	public void connectsAndRelaysCommandsForThisTablet() throws Exception {
		replies.addAll(Arrays.asList(reply("tab1", "open"), reply("tab1", "close"),
				reply("tab1", "get"), reply("tab1", "version")));
		start();
		assertEquals(3, GlobalData.mChatService.getState());
		assertEquals(3, GlobalData.globalState);
		// A poll that got a command is followed 3000 ms later: nothing at 2999, the second request
		// at 3000.
		idle(2999);
		assertEquals(1, requests.size());
		idle(1);
		idle(3000);
		idle(3000);
		idle(3000);
		assertEquals(5, requests.size());
		// The fifth reply is empty, so the next poll comes 15000 ms later.
		idle(14999);
		assertEquals(5, requests.size());
		idle(1);
		// The first request has an empty success, each one after a relayed command has yes, and
		// the one after the empty reply has no.
		assertEquals(Arrays.asList(ASKED, ASKED + "yes", ASKED + "yes", ASKED + "yes", ASKED + "yes",
				ASKED + "no"), requests);
		// One byte per relayed command.
		assertEquals("eo[Z", door());
	}

	@Test
	public void refusedConnectSendsNothingAndPollingGoesOn() throws Exception {
		BluetoothSocket socket = socket();
		socket.close();
		shadowOf(socket).setConnectException(new IOException("refused"));
		replies.add(reply("tab1", "open"));
		start();
		assertEquals(0, GlobalData.mChatService.getState());
		assertEquals(0, GlobalData.globalState);
		idle(3000);
		assertEquals(2, requests.size());
		assertEquals("", door());
	}

	@Test
	public void lostLinkIsConnectedAgainInTheNextConnectCycle() throws Exception {
		replies.addAll(Arrays.asList(reply("tab1", "open"), reply("tab1", "close")));
		start();
		// Closing the sink makes the next write fail, which drops the state to 0.
		shadowOf(socket()).getOutputStreamSink().close();
		// Polls run at 0 ms (open), 3000 (close, write fails), 18000, 33000 and 48000; only the
		// fifth poll, four after the first, connects again.
		idle(3000);
		assertEquals(0, GlobalData.mChatService.getState());
		idle(30000);
		assertEquals(0, GlobalData.mChatService.getState());
		idle(15000);
		assertEquals(3, GlobalData.mChatService.getState());
	}

	@Test
	public void commandForAnotherTabletOrUnknownIsNotSent() throws Exception {
		replies.addAll(Arrays.asList(reply("other", "open"), reply("tab1", "close"), reply("tab1", "dance")));
		start();
		// The reply for other is neither sent nor stored, and the next request reports no.
		assertEquals("", door());
		assertEquals("", controller.get().getRandomNumber());
		idle(3000);
		assertEquals(ASKED + "no", requests.get(1));
		// getRandomNumber returns the last relayed command; close reaches the door as o.
		assertEquals("close", controller.get().getRandomNumber());
		assertEquals("o", door());
		idle(3000);
		assertEquals("", door());
	}

	@Test
	public void failedRequestSlowsPollingNotJsonOrRestartKeepsOneChainDestroyEndsIt() throws Exception {
		// The 500 reply brings the next poll 15000 ms later, while the not-JSON reply, at 15000,
		// brings it only 3000 ms later.
		replies.addAll(Arrays.asList("!500", "not json"));
		start();
		idle(14999);
		assertEquals(1, requests.size());
		idle(1);
		assertEquals(2, requests.size());
		idle(3000);
		assertEquals(3, requests.size());
		// A second start command polls at once but must not add a second chain: after 15000 ms
		// exactly one more request comes.
		controller.startCommand(0, 2);
		awaitRequests(4);
		idle(15000);
		assertEquals(5, requests.size());
		Thread pollThread = pollLooper().getThread();
		// Destroying the service ends the poll thread with no further request.
		controller.destroy();
		pollThread.join(5000);
		assertFalse(pollThread.isAlive());
		assertEquals(5, requests.size());
	}

	@Test
	public void silentServerHoldsUpNeitherTheMainThreadNorPolling() throws Exception {
		replies.add("!hold");
		controller = Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
		// Returns while the request is still unanswered, so the poll doesn't run on the main
		// thread.
		shadowOf(getMainLooper()).idle();
		waitForRequests(1);
		assertEquals(1, requests.size());
		assertFalse(answered);
		idle(0);
		assertFalse(answered);
		// 15000 ms on, a second request comes though the first never got an answer.
		idle(15000);
		assertEquals(2, requests.size());
		held.countDown();
	}

	@Test
	public void searchingStartsMyalertOncePerConnectCycle() throws Exception {
		// With a scan running, the first poll starts Myalert instead of connecting, so the state
		// stays 0.
		GlobalData.isSearching = true;
		Application application = RuntimeEnvironment.getApplication();
		start();
		assertEquals(Myalert.class.getName(),
				shadowOf(application).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, GlobalData.mChatService.getState());
		// Empty replies space polls 15000 ms apart: polls at 15000, 30000 and 45000 start nothing,
		// and the fifth at 60000 starts Myalert again.
		idle(45000);
		assertNull(shadowOf(application).getNextStartedActivity());
		idle(15000);
		assertEquals(Myalert.class.getName(),
				shadowOf(application).getNextStartedActivity().getComponent().getClassName());

		Myalert alert = Robolectric.buildActivity(Myalert.class).setup().get();
		ViewGroup content = alert.findViewById(android.R.id.content);
		assertEquals(alert.getString(R.string.scanning),
				((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void severalDevicesWarningShowsOnce() throws Exception {
		// Several devices and no paired address make the first poll show a warning dialog in an
		// overlay window and clear isMultiple.
		GlobalData.isMultiple = true;
		GlobalData.pairedAddress = "";
		start();
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ShadowAlertDialog.getLatestDialog().getWindow().getAttributes().type);
		assertFalse(GlobalData.isMultiple);
		idle(15000);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}
}
