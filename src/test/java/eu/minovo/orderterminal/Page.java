/*
 * Starts MainActivity through Robolectric, finds its WebView and calls the OrderTerminal bridge by
 * reflection with JSON messages. Each send remembers the last evaluated script, then polls the
 * main looper until a different reply script appears and parses the answer out of it. The counter
 * sent numbers message ids m1, m2 and so on.
 */
package eu.minovo.orderterminal;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity and talks to its bridge as the web page does. */
final class Page {
	static final String SHOP = "https://shop-1.orderterminal.example";
	/**
	 * setup runs create, start and resume, so the first page load and any permission request have
	 * already happened.
	 */
	final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	final MainActivity activity = controller.get();
	/**
	 * The content view's first child is the activity's FrameLayout; its child 0 is the WebView and
	 * child 1 the loading overlay.
	 */
	final ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	final WebView web = (WebView) frame.getChildAt(0);
	private int sent;

	/** Sends {"id": …, "action": action, …fields} and returns the answer that reaches the page. */
	JSONObject send(String action, String fields) throws Exception {
		return send("{\"id\": \"m" + ++sent + "\", \"action\": \"" + action + "\"" + fields + "}");
	}

	JSONObject send(String json) throws Exception {
		// Taken before posting so the reply can be told apart from the previous script.
		String before = shadowOf(web).getLastEvaluatedJavascript();
		post(json);
		return answerAfter(before);
	}

	/** Waits for the next answer after the script before. */
	JSONObject answerAfter(String before) throws Exception {
		for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
			// Runs tasks posted to the main thread, including replies from the printer worker.
			shadowOf(Looper.getMainLooper()).idle();
			String script = shadowOf(web).getLastEvaluatedJavascript();
			if (script != null && !script.equals(before))
				return new JSONObject(script.substring("window.orderTerminalReply(".length(), script.length() - 2));
		}
		fail("no answer after " + before);
		return null;
	}

	void post(String json) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("OrderTerminal");
		// The bridge is an anonymous class, so its method is found by reflection.
		bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, json);
	}

	/** Starts a test print on this paired printer that waits in connect, as a slow printer does. */
	void startWaitingPrint(BluetoothDevice printer) throws Exception {
		BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(null);
		shadowOf(socket).blockConnect();
		post("{\"id\": \"" + printer.getAddress() + "\", \"action\": \"testPrint\"}");
		// Waits up to 20 seconds for the socket to report connected, which shows the worker has
		// reached the printer; otherwise the test fails.
		for (long end = System.currentTimeMillis() + 20_000; !socket.isConnected(); Thread.sleep(5))
			assertTrue(System.currentTimeMillis() < end);
	}

	/** The customer's page, as the app page opens it. */
	Page customer() throws Exception {
		send("customer", ", \"origin\": \"" + SHOP + "\"");
		return this;
	}
}
