/*
 * Robolectric tests that drive MainActivity through Page as the web pages would: start-up,
 * navigation limits, choosing the customer page, listing and selecting paired printers, printing
 * and cancelling. Before each test two printers are paired on an enabled adapter; bond and device
 * are reused by the other test classes. Bytes the driver sends are read back from the output sink
 * of the shadow Bluetooth socket.
 */
package eu.minovo.orderterminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String EPSON = "00:11:22:33:44:55";
	private BluetoothAdapter adapter;
	private BluetoothDevice epson;

	@Before public void bondPrinters() {
		// The second device has a model name that BridgePolicy.driver maps to unsupported; it is
		// still listed, since the printer list counts two entries.
		epson = device(EPSON, "TM-m30II");
		adapter = bond(epson, device("00:11:22:33:44:66", "TM-m30III"));
	}

	/** Bluetooth on and allowed, with these devices paired. */
	static BluetoothAdapter bond(BluetoothDevice... devices) {
		Application app = RuntimeEnvironment.getApplication();
		// Granted so the permission check in onCreate passes and no permission request is started.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
		// Set.of throws on duplicate devices, so each device may be passed only once.
		shadowOf(adapter).setBondedDevices(Set.of(devices));
		shadowOf(adapter).setEnabled(true);
		return adapter;
	}

	static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	@Test public void startLoadsAppOriginBehindLoadingScreen() {
		// Overrides the grant from bondPrinters so onCreate requests the permission; Robolectric
		// records the request as the next started activity, whose extras name it.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		Page page = new Page();
		assertTrue(shadowOf(page.activity).getNextStartedActivity().getExtras().toString().contains(Manifest.permission.BLUETOOTH_CONNECT));
		assertEquals(BuildConfig.APP_ORIGIN, shadowOf(page.web).getLastLoadedUrl());
		// Child 1 is the loading overlay, added after the WebView.
		ViewGroup loading = (ViewGroup) page.frame.getChildAt(1);
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertEquals(page.activity.getColor(R.color.brand_background), ((ColorDrawable) loading.getBackground()).getColor());
		assertEquals(R.drawable.brand_mark, shadowOf(((ImageView) loading.getChildAt(0)).getDrawable()).getCreatedFromResId());
		assertEquals(page.activity.getString(R.string.loading), ((TextView) loading.getChildAt(1)).getText().toString());
		assertTrue(page.web.getSettings().getJavaScriptEnabled());
		// The test calls onPageFinished on the registered client directly to finish the load.
		shadowOf(page.web).getWebViewClient().onPageFinished(page.web, BuildConfig.APP_ORIGIN);
		assertEquals(View.GONE, loading.getVisibility());
	}

	@SuppressWarnings("deprecation")
	@Test public void navigationStaysOnAllowedOrigins() throws Exception {
		Page page = new Page();
		WebViewClient client = shadowOf(page.web).getWebViewClient();
		// True means the load is cancelled; the customer origin is refused until page.customer()
		// has set it.
		assertFalse(client.shouldOverrideUrlLoading(page.web, BuildConfig.APP_ORIGIN + "/settings"));
		assertTrue(client.shouldOverrideUrlLoading(page.web, Page.SHOP + "/"));
		assertTrue(client.shouldOverrideUrlLoading(page.web, "https://evil.example/"));
		page.customer();
		assertFalse(client.shouldOverrideUrlLoading(page.web, Page.SHOP + "/menu"));
	}

	@Test public void appPageSetsTheCustomer() throws Exception {
		Page page = new Page();
		// Refused for the upper-case host and trailing slash; this first message has id m1.
		assertTrue(page.send("customer", ", \"origin\": \"https://Shop.orderterminal.example/\"").has("error"));
		JSONObject answer = page.send("customer", ", \"origin\": \"" + Page.SHOP + "\"");
		// m2 because Page numbers every send, and the refused message above used m1.
		assertEquals("m2", answer.getString("id"));
		assertEquals(Page.SHOP, answer.getJSONObject("data").getString("customerOrigin"));
		assertEquals(Page.SHOP, page.web.getUrl());
		// Refused because the sender is now the customer page, not the app page, as web.getUrl
		// shows.
		assertTrue(page.send("customer", ", \"origin\": \"https://shop-2.orderterminal.example\"").has("error"));
	}

	@Test public void printersAreListedFromBondedDevices() throws Exception {
		Page page = new Page().customer();
		JSONObject list = page.send("printers", "").getJSONObject("data");
		assertEquals(2, list.getJSONArray("printers").length());
		// The bonded set has no fixed order, so the entry is picked by its id.
		JSONObject first = list.getJSONArray("printers").getJSONObject(EPSON.equals(list.getJSONArray("printers").getJSONObject(0).getString("id")) ? 0 : 1);
		assertEquals("{\"id\":\"" + EPSON + "\",\"name\":\"TM-m30II\",\"driver\":\"epson\"}", first.toString());
		assertEquals("", list.getString("warning"));
		// With Bluetooth off the list is empty and the warning says why.
		shadowOf(adapter).setEnabled(false);
		list = page.send("printers", "").getJSONObject("data");
		assertEquals(0, list.getJSONArray("printers").length());
		assertTrue(list.getString("warning").startsWith("Bluetooth ist ausgeschaltet"));
	}

	@Test public void printerIsSelectedOnlyWhenPaired() throws Exception {
		Page page = new Page().customer();
		// send(json) is used because the id field here carries the printer address, so the
		// answer's id is that address too.
		assertEquals(EPSON, page.send("{\"id\": \"" + EPSON + "\", \"action\": \"selectPrinter\"}").getJSONObject("data").getString("selectedId"));
		assertEquals(EPSON, page.send("printers", "").getJSONObject("data").getString("selectedId"));
		// An address that was never paired is refused.
		assertTrue(page.send("{\"id\": \"00:99:99:99:99:99\", \"action\": \"selectPrinter\"}").getString("error").startsWith("Drucker zuerst"));
	}

	@Test public void testPrintSendsEscPosToTheEpson() throws Exception {
		Page page = new Page().customer();
		JSONObject answer = page.send("{\"id\": \"" + EPSON + "\", \"action\": \"testPrint\"}");
		assertTrue(answer.getJSONObject("data").getString("message").startsWith("Bon-Probe übertragen"));
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		// Only the opening bytes and the last four are compared; the text between them is encoded
		// as windows-1252.
		expected.write(new byte[] {0x1B, 0x40, 0x1B, 0x74, 16});
		expected.write("ORDER TERMINAL\nBON-PROBE\n".getBytes(Charset.forName("windows-1252")));
		byte[] sent = written();
		assertArrayEquals(expected.toByteArray(), java.util.Arrays.copyOf(sent, expected.size()));
		assertArrayEquals(new byte[] {0x1D, 0x56, 66, 0}, java.util.Arrays.copyOfRange(sent, sent.length - 4, sent.length));
	}

	@Test public void orderReceiptPrintsOnlyFromTheCustomerPage() throws Exception {
		Page page = new Page();
		String receipt = ", \"lines\": [\"1 x Käsebrot  4,50 €\"]";
		// Before the customer is set the sender is the app page, so printing is refused.
		assertTrue(page.send("print", receipt).getString("error").startsWith("Diese Seite darf"));
		page.customer();
		page.send("{\"id\": \"" + EPSON + "\", \"action\": \"selectPrinter\"}");
		// A receipt of blank lines is refused with ReceiptPolicy's own text, which message passes
		// through.
		assertEquals("Der Bon ist leer.", page.send("print", ", \"lines\": [\" \"]").getString("error"));
		assertTrue(page.send("print", receipt).getJSONObject("data").getString("message").startsWith("Bestellbon übertragen"));
		byte[] text = "1 x Käsebrot  4,50 €\n".getBytes(Charset.forName("windows-1252"));
		// The receipt text starts after the five opening command bytes; the € and ä are checked in
		// their windows-1252 bytes.
		assertArrayEquals(text, java.util.Arrays.copyOfRange(written(), 5, 5 + text.length));
	}

	@Test public void cancelReachesAPrintWaitingForItsPrinter() throws Exception {
		Page page = new Page().customer();
		// The print waits in connect on the worker thread, so cancelPrint, handled on the main
		// thread, answers first.
		page.startWaitingPrint(epson);
		page.send("cancelPrint", "");
		// The next answer after the cancel reply belongs to the waiting print and carries an
		// error.
		assertTrue(page.answerAfter(shadowOf(page.web).getLastEvaluatedJavascript()).has("error"));
		assertEquals(0, shadowOf(socket()).getOutputStreamSink().available());
	}

	private android.bluetooth.BluetoothSocket socket() throws Exception {
		// Relies on the shadow device returning the socket the driver wrote to, whatever the UUID.
		return epson.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	private byte[] written() throws Exception {
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		// Reads only what is available, which is everything written once the reply has arrived.
		return sink.readNBytes(sink.available());
	}
}
