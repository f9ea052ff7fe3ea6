/*
 * Robolectric tests of update checks and installs through the bridge, served by a small HTTPS
 * server on the loopback interface that uses key material from target/update. release puts an
 * archive and its metadata into the served map. installablePage gives the installed app the
 * expected signer and install rights, and ArchiveSigners supplies each archive's signers. Each
 * test then sends updateStatus or installUpdate and checks the answer and any started activity.
 */
package eu.minovo.orderterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** AppUpdates through the bridge, against an update server on this machine (target/update). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchiveSigners.class)
public class UpdatesTest {
	/**
	 * Maps request path to response body; release changes it between requests, and all tests in
	 * the class share it.
	 */
	private static final Map<String, byte[]> served = new HashMap<>();
	private static ServerSocket server;

	@BeforeClass public static void serve() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		// The server's certificate and key come from a PKCS12 store under target/update.
		keys.load(new FileInputStream("target/update/server.p12"), "changeit".toCharArray());
		KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
		managers.init(keys, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(managers.getKeyManagers(), null, null);
		// Bound to the loopback address on the standard HTTPS port, with a backlog of 50.
		server = tls.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
		Thread serving = new Thread(() -> {
			// One request per connection: try-with-resources closes the client after the answer,
			// and the loop ends once stop closes the server. Errors, including accept failing on
			// close, are ignored.
			while (!server.isClosed()) try (Socket client = server.accept()) {
				// Only the request line is read; its second token is the path, and the headers are
				// never read.
				String path = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine().split(" ")[1];
				byte[] body = served.get(path);
				OutputStream out = client.getOutputStream();
				// Unknown paths get an empty 404.
				out.write((body == null ? "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n"
						: "HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
				if (body != null) out.write(body);
			} catch (Exception ignored) {}
		});
		serving.setDaemon(true);
		serving.start();
	}

	@AfterClass public static void stop() throws Exception { server.close(); }

	private static void release(String apk, String sha256) throws Exception {
		byte[] archive = Files.readAllBytes(Path.of("target/update", apk));
		served.put("/app.apk", archive);
		// Given null, the real SHA-256 of the archive is published; a given value lets a test
		// publish a wrong hash.
		String hash = sha256 != null ? sha256 : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(archive));
		// Version 8 is always published alongside the hash.
		served.put("/app-version.json", ("{\"versionCode\": 8, \"sha256\": \"" + hash + "\"}").getBytes());
	}

	private static Page installablePage() throws Exception {
		KeyStore signers = KeyStore.getInstance("PKCS12");
		signers.load(new FileInputStream("target/update/signers.p12"), "changeit".toCharArray());
		// The certificate under alias app is the signer the release archive is expected to carry.
		Signature app = new Signature(signers.getCertificate("app").getEncoded());
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		// Gives the installed package this signer, so an archive signed with the same certificate
		// matches and other.apk does not.
		shadowOf(packages).getInternalMutablePackageInfo(BuildConfig.APPLICATION_ID).signingInfo = ArchiveSigners.signedBy(app);
		// Without this, installUpdate first asks for the unknown-sources permission, as
		// installAsksForThePermissionFirst shows.
		shadowOf(packages).setCanRequestPackageInstalls(true);
		return new Page();
	}

	@Test public void statusNamesANewerVersionOnly() throws Exception {
		release("app.apk", null);
		Page page = new Page();
		int[] expected = {8, 0, 0};
		for (int check = 0; check < 3; check++) {
			// One day later a check is due again, and pause and resume trigger it through
			// onResume.
			ShadowSystemClock.advanceBy(Duration.ofDays(1));
			page.controller.pause().resume();
			// The first pass expects 8. The metadata is replaced after each assert, so the second
			// check sees version 7 and answers 0, and the third sees metadata without sha256 and
			// answers 0.
			assertEquals(expected[check], page.send("updateStatus", "").getJSONObject("data").getInt("updateVersion"));
			served.put("/app-version.json", (check == 0 ? "{\"versionCode\": 7, \"sha256\": \"" + "a".repeat(64) + "\"}" : "{\"versionCode\": 8}").getBytes());
		}
	}

	@Test public void installAsksForThePermissionFirst() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
		Page page = new Page();
		// The answer reports that the permission is needed, and the settings screen for unknown
		// sources is opened.
		assertTrue(page.send("installUpdate", "").getJSONObject("data").getBoolean("installPermissionNeeded"));
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(page.activity).getNextStartedActivity().getAction());
	}

	@Test public void installOpensTheInstallerForAVerifiedRelease() throws Exception {
		release("app.apk", null);
		Page page = installablePage();
		assertTrue(page.send("installUpdate", "").getJSONObject("data").getBoolean("installerOpened"));
		Intent install = shadowOf(page.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
		// The archive is handed over as a content URI with read permission granted.
		assertTrue(install.getData().toString().startsWith("content://eu.minovo.orderterminal.prototype.updates/updates/update-"));
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	@Test public void installRefusesABadHashAnotherSignerAndARunningPrint() throws Exception {
		BluetoothDevice epson = MainActivityTest.device(MainActivityTest.EPSON, "TM-m30II");
		MainActivityTest.bond(epson);
		Page page = installablePage();
		// A hash of zeros is published for the real archive, so the checksum check fails.
		release("app.apk", "0".repeat(64));
		assertTrue(page.send("installUpdate", "").getString("error").startsWith("Update-Prüfsumme stimmt nicht"));
		// other.apk carries a different signer than the one installablePage set.
		release("other.apk", null);
		assertTrue(page.send("installUpdate", "").getString("error").startsWith("Update-Signatur passt nicht"));
		release("app.apk", null);
		page.customer();
		// With a print waiting in connect, the printing flag is true and the install is refused
		// before any installer opens.
		page.startWaitingPrint(epson);
		assertTrue(page.send("installUpdate", "").getString("error").startsWith("Bitte zuerst den Druckauftrag"));
		assertEquals(null, shadowOf(page.activity).getNextStartedActivity());
		// Cancelling lets the waiting print end, so the worker is not left blocked after the test.
		page.send("cancelPrint", "");
	}
}
