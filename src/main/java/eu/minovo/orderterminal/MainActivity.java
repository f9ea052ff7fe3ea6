/*
 * Hosts one WebView that first loads APP_ORIGIN and, once that page sends a valid customer origin,
 * switches to the customer's page. A loading overlay covers the view until the first page
 * finishes. Pages send JSON messages through the OrderTerminal bridge. handle checks the sending
 * page's origin with BridgePolicy, answers update actions through AppUpdates and queues printer
 * actions on the printerWork thread, which drives PrinterDriver. Every answer goes back through
 * reply, which calls window.orderTerminalReply with the message id and either data or an error.
 * The printing flag is shared with AppUpdates through a check that is true only while no print
 * runs.
 */
package eu.minovo.orderterminal;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows APP_ORIGIN and, once the app page names it, the customer's ordering page. The page talks
 * to the app through the OrderTerminal bridge; printer work runs on one worker thread.
 */
public final class MainActivity extends Activity {
	/**
	 * One thread, so printer actions run one at a time in arrival order and never overlap on the
	 * printer.
	 */
	private final ExecutorService printerWork = Executors.newSingleThreadExecutor();
	/**
	 * Written by the worker thread and read by the update check given to AppUpdates, hence
	 * volatile.
	 */
	private volatile boolean printing;
	/**
	 * Null until the app page sends a valid customer action; it is set only on the main thread and
	 * read by the navigation and printer checks.
	 */
	private String customerOrigin;
	private WebView web;
	private PrinterDriver printer;
	private AppUpdates updates;

	@Override protected void onCreate(Bundle state) {
		super.onCreate(state);
		LinearLayout loading = new LinearLayout(this);
		loading.setOrientation(LinearLayout.VERTICAL);
		loading.setGravity(Gravity.CENTER);
		loading.setBackgroundResource(R.color.brand_background);
		ImageView mark = new ImageView(this);
		mark.setImageResource(R.drawable.brand_mark);
		TextView text = new TextView(this);
		text.setText(R.string.loading);
		text.setTextColor(Color.WHITE);
		loading.addView(mark);
		loading.addView(text);
		web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		// Returning true from shouldOverrideUrlLoading cancels the load, so a URL that
		// BridgePolicy does not allow for the app and current customer origins is never opened.
		web.setWebViewClient(new WebViewClient() {
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return !BridgePolicy.allowsNavigation(url, allowedOrigins(), customerOrigin);
			}
			// Any finished page hides the overlay and nothing shows it again, so later page
			// changes run without it.
			@Override public void onPageFinished(WebView view, String url) { loading.setVisibility(View.GONE); }
		});
		web.addJavascriptInterface(new Object() {
			// JavaScript calls arrive on a WebView background thread; handle is moved to the main
			// thread because it reads web.getUrl and changes WebView state, which the WebView
			// allows only there.
			@JavascriptInterface public void postMessage(String json) { runOnUiThread(() -> handle(json)); }
		}, "OrderTerminal");
		FrameLayout root = new FrameLayout(this);
		root.addView(web);
		// Added after the WebView so the FrameLayout draws it on top.
		root.addView(loading);
		setContentView(root);
		printer = new PrinterDriver(this);
		// AppUpdates gets this check so it can refuse to install while a test print or receipt
		// print is running.
		updates = new AppUpdates(this, () -> !printing);
		// BLUETOOTH_CONNECT is a runtime permission only from API level S on, so older systems and
		// devices without Bluetooth skip the request.
		if (printer.hasBluetooth() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				&& checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, 1);
		web.loadUrl(BuildConfig.APP_ORIGIN);
	}

	@Override protected void onResume() {
		super.onResume();
		// Every resume gives AppUpdates a chance to check; UpdatesTest advances the clock a day
		// and pauses and resumes to get a fresh check.
		updates.checkIfDue();
	}

	@Override protected void onDestroy() {
		updates.close();
		printer.close();
		// shutdownNow interrupts a running printer job after the printer is closed.
		printerWork.shutdownNow();
		web.destroy();
		super.onDestroy();
	}

	/**
	 * Rebuilt on each call so it follows customerOrigin; before a customer is set the set holds
	 * null, which HashSet allows.
	 */
	private Set<String> allowedOrigins() { return new HashSet<>(Arrays.asList(BuildConfig.APP_ORIGIN, customerOrigin)); }

	/** Runs on the main thread, where the sending page's URL is read. */
	private void handle(String json) {
		// Declared outside the try so a failure after the id is read still answers that id; if the
		// JSON cannot be parsed it stays null.
		Object id = null;
		try {
			JSONObject message = new JSONObject(json);
			id = message.opt("id");
			String action = message.getString("action");
			// Null for URLs that BridgePolicy.origin rejects, such as http, a non-default port or
			// user info, as PolicyTest shows.
			String sender = BridgePolicy.origin(web.getUrl());
			// An effectively final copy of id for the lambdas below, since id itself is assigned
			// twice.
			Object replyId = id;
			switch (action) {
				case "customer":
					// Only the app page may name a customer; a break from any case falls through
					// to the refusal after the switch.
					if (!BuildConfig.APP_ORIGIN.equals(sender)) break;
					String origin = message.optString("origin");
					if (!BridgePolicy.customerOrigin(origin)) throw new IllegalArgumentException("Ungültige Adresse der Bestellseite.");
					// Set before loadUrl so the navigation check already allows the new origin
					// when the load starts.
					customerOrigin = origin;
					// Called on the main thread, runOnUiThread inside reply runs at once, so the
					// app page gets this answer before loadUrl replaces it.
					reply(id, new JSONObject().put("customerOrigin", origin), null);
					web.loadUrl(origin);
					return;
				case "updateStatus":
				case "installUpdate":
					if (!BridgePolicy.allows(sender, allowedOrigins())) break;
					// reply posts to the main thread whichever thread AppUpdates calls this from.
					AppUpdates.Callback callback = (data, error) -> reply(replyId, data, error);
					if ("updateStatus".equals(action)) updates.snapshot(callback); else updates.install(callback);
					return;
				case "cancelPrint":
				case "printers":
				case "selectPrinter":
				case "testPrint":
				case "print":
					// Only the current customer page may drive the printer; MainActivityTest shows
					// a print from the app page refused.
					if (!BridgePolicy.allowsPrinterAction(sender, allowedOrigins(), customerOrigin)) break;
					// Cancelling runs here at once, so that it reaches the print that the worker runs.
					if (!"cancelPrint".equals(action)) printerWork.execute(() -> printerJob(replyId, action, message));
					else { printer.cancel(); reply(id, new JSONObject(), null); }
					return;
			}
			// Reached for an unknown action or a refused sender; message passes this
			// IllegalArgumentException text on to the page.
			throw new IllegalArgumentException("Diese Seite darf diese Aktion nicht ausführen.");
		} catch (Exception error) {
			reply(id, null, message(error));
		}
	}

	/**
	 * Runs on printerWork; any failure, such as a missing id or lines field, becomes an error
	 * reply under the same message id.
	 */
	private void printerJob(Object id, String action, JSONObject message) {
		try {
			JSONObject data;
			if ("printers".equals(action)) data = printer.list();
			else if ("selectPrinter".equals(action)) data = printer.select(message.getString("id"));
			else {
				// Set only for test prints and receipts, before printer.begin, so updates are
				// refused from the moment the print starts.
				printing = true;
				printer.begin();
				if ("testPrint".equals(action)) data = printer.printTest(message.getString("id"));
				else {
					JSONArray array = message.getJSONArray("lines");
					String[] lines = new String[array.length()];
					for (int index = 0; index < lines.length; index++) lines[index] = array.getString(index);
					// ReceiptPolicy.text checks line count, length and characters and joins the
					// lines; a blank receipt is refused with its own message.
					data = printer.printReceipt(ReceiptPolicy.text(lines));
				}
			}
			reply(id, data, null);
		} catch (Exception error) {
			reply(id, null, message(error));
		} finally {
			// Reset after every action, failed ones too, so a failed print never keeps updates
			// blocked.
			printing = false;
		}
	}

	/** Only IOException and IllegalArgumentException messages reach the user. */
	private static String message(Exception error) {
		// Example: a JSONException for a missing action field gets the general retry text, while
		// ReceiptPolicy's IllegalArgumentException keeps its own message.
		String message = error.getMessage();
		return (error instanceof IOException || error instanceof IllegalArgumentException) && message != null
				? message : "Aktion fehlgeschlagen. Bitte erneut versuchen.";
	}

	private void reply(Object id, JSONObject data, String error) {
		runOnUiThread(() -> {
			// Answers queued before destroy can run after it; they are dropped because the WebView
			// is already destroyed.
			if (isDestroyed()) return;
			try {
				JSONObject answer = new JSONObject().put("id", id);
				// Exactly one of data and error is set; the page matches the answer to its request
				// by id.
				if (error == null) answer.put("data", data); else answer.put("error", error);
				// JSONObject.toString yields a JSON literal, which is valid JavaScript, so the
				// answer goes in as an object argument.
				web.evaluateJavascript("window.orderTerminalReply(" + answer + ");", null);
			} catch (Exception ignored) {}
		});
	}
}
