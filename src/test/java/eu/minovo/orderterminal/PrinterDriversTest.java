/*
 * Robolectric tests of two more printer paths through the bridge. The first is the built-in
 * printer reached through a print service, which here writes to a file in the app's files
 * directory. The second is a Bluetooth printer whose driver opens an insecure socket; the star
 * helper plays that printer on the shadow socket, answering its status and firmware requests, so
 * the driver's handling of those answers decides the reply.
 */
package eu.minovo.orderterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.pm.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HexFormat;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The Sunmi built-in printer through stubs/, and a Star mC-Print3 through StarIO. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrinterDriversTest.OneSocket.class)
public class PrinterDriversTest {
	private static final String STAR = "00:12:F3:00:00:01";

	/** StarIO opens an insecure socket: here it is the one shadow socket that the test reaches. */
	@Implements(BluetoothDevice.class)
	public static class OneSocket extends ShadowBluetoothDevice {
		/**
		 * Maps the insecure socket to the ordinary one, so driver and test reach the same shadow
		 * socket with its sink and feeder.
		 */
		@Implementation protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			return createRfcommSocketToServiceRecord(uuid);
		}
	}

	@Test public void sunmiPrintsThroughItsService() throws Exception {
		PackageInfo service = new PackageInfo();
		// Installing this package makes the print service present, so the built-in printer is
		// offered.
		service.packageName = "woyou.aidlservice.jiuiv5";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(service);
		// The paired built-in device is not listed on its own; the list holds only the single
		// built-in entry.
		MainActivityTest.bond(MainActivityTest.device("00:11:22:33:44:77", "InnerPrinter"));
		Page page = new Page().customer();
		JSONArray printers = page.send("printers", "").getJSONObject("data").getJSONArray("printers");
		assertEquals("[{\"id\":\"sunmi\",\"name\":\"Eingebauter Sunmi-Drucker\",\"driver\":\"sunmi\"}]", printers.toString());
		assertTrue(page.send("{\"id\": \"sunmi\", \"action\": \"testPrint\"}").getJSONObject("data").getString("message").startsWith("Bon-Probe an den Sunmi-Druckdienst"));
		// The test print's text ends up in this file in the app's files directory.
		assertTrue(Files.readString(new File(page.activity.getFilesDir(), "sunmi-printer.txt").toPath()).contains("BON-PROBE"));
	}

	@Test public void sunmiIsRefusedWithoutItsService() throws Exception {
		Page page = new Page().customer();
		// Without the installed service the built-in printer cannot be selected.
		assertEquals("Sunmi-Druckdienst nicht verbunden.", page.send("{\"id\": \"sunmi\", \"action\": \"selectPrinter\"}").getString("error"));
	}

	@Test public void starPrintsThroughStarIO() throws Exception {
		// A status byte 2 of 0 lets the test print complete.
		ByteArrayOutputStream received = star(0);
		JSONObject answer = new Page().customer().send("{\"id\": \"" + STAR + "\", \"action\": \"testPrint\"}");
		assertEquals("Star meldet Bon-Probe abgeschlossen. Bitte Ausdruck prüfen.", answer.getJSONObject("data").getString("message"));
		assertTrue(received.toString("windows-1252").contains("ORDER TERMINAL\nBON-PROBE\n"));
	}

	@Test public void starRefusesAnOpenCover() throws Exception {
		// With status byte 2 set to 0x20, the test print is refused with the cover message.
		star(0x20);
		JSONObject answer = new Page().customer().send("{\"id\": \"" + STAR + "\", \"action\": \"testPrint\"}");
		assertEquals("Druckerdeckel schließen.", answer.getString("error"));
	}

	/**
	 * Pairs an mC-Print3 and answers on its socket as the printer would: its automatic status
	 * (byte 2 as given, byte 7 counting the ETBs received) and its firmware. Returns what it got.
	 */
	private static ByteArrayOutputStream star(int statusByte2) throws Exception {
		BluetoothDevice star = MainActivityTest.device(STAR, "mC-Print3");
		MainActivityTest.bond(star);
		// Through OneSocket this is the same shadow socket the driver will use, so the helper
		// thread reads what the driver writes.
		BluetoothSocket socket = star.createRfcommSocketToServiceRecord(null);
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		ByteArrayOutputStream received = new ByteArrayOutputStream();
		Thread printer = new Thread(() -> {
			try {
				int etb = 0;
				StringBuilder command = new StringBuilder();
				// Reads one byte at a time until the sink ends or fails, recording each byte and
				// appending its two hex digits to the pending command.
				for (int read; (read = sink.read()) != -1;) {
					received.write(read);
					command.append(HexFormat.of().toHexDigits((byte) read));
					// Counts every 0x17 byte, so each status answer reports how many have arrived:
					// after two of them, byte 7 is 4.
					if (read == 0x17) etb++;
					// The pending command is cleared only after an answer; bytes that match
					// neither pattern keep accumulating through continue.
					if (command.toString().matches(".*1b1d03.{6}"))
						feeder.write(new byte[] {0x23, (byte) 0x86, (byte) statusByte2, 0, 0, 0, 0, (byte) (etb << 1), 0});
					else if (command.toString().endsWith("1b232a0a00")) feeder.write("\u001b#*,MCP31 Ver1.0\n\0".getBytes());
					else continue;
					command.setLength(0);
				}
			} catch (IOException ignored) {}
		});
		// Daemon, so this thread, blocked on read, does not keep the JVM alive after the test.
		printer.setDaemon(true);
		printer.start();
		return received;
	}
}
