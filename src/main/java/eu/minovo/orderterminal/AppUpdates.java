/*
 * Checks a remote version file on one worker thread and keeps the newest offered release in static
 * state that all instances share. On install it downloads the package into the cache, checks its
 * SHA-256 and its package data through UpdatePolicy, and then opens the Android installer on the
 * main thread if the printer is idle. Every reply is posted to the main thread and dropped once
 * close has run. close cancels the open connection, stops the worker and clears pending posts.
 */
package eu.minovo.orderterminal;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates implements AutoCloseable {
	interface Callback { void done(JSONObject data, String message); }
	private static final String ORIGIN = BuildConfig.APP_ORIGIN;
	static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Shared by all instances; version 0 with a null hash means no newer release is known.
	 */
	private static volatile Release release = new Release(0, null);
	/**
	 * Elapsed-realtime of the last claimed check, or -1 before the first one; written only under
	 * the class lock in claimCheck.
	 */
	private static long checkedAt = -1;
	private final Activity activity;
	private final BooleanSupplier printerIdle;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Keeps one install run at a time; cleared on the error path or by the posted main-thread
	 * task.
	 */
	private final AtomicBoolean downloading = new AtomicBoolean();
	private volatile boolean closed;
	/**
	 * The connection in flight, held so close() can disconnect it from another thread.
	 */
	private volatile HttpsURLConnection active;

	AppUpdates(Activity activity, BooleanSupplier printerIdle) {
		this.activity = activity;
		this.printerIdle = printerIdle;
		checkIfDue();
	}

	/**
	 * Synchronized so two instances cannot claim the same window. The time is stored before
	 * refresh runs, so a failed refresh still counts as a check.
	 */
	private static synchronized boolean claimCheck(long now) {
		if (!UpdatePolicy.shouldCheck(checkedAt, now)) return false;
		checkedAt = now;
		return true;
	}

	void checkIfDue() {
		worker.execute(() -> {
			if (!claimCheck(SystemClock.elapsedRealtime())) return;
			// Any failure resets the cached release so that no stale update is offered.
			try { refresh(); } catch (Exception ignored) { if (!closed) release = new Release(0, null); }
		});
	}

	private void refresh() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The version file is capped at 4 KiB and must arrive within 15 seconds.
		download("/app-version.json", out, 4 * 1024, 15_000);
		JSONObject update = new JSONObject(out.toString("UTF-8"));
		Object rawVersion = update.get("versionCode");
		Object rawHash = update.get("sha256");
		// Only integral JSON numbers pass; a fractional versionCode is neither Integer nor Long
		// and is rejected.
		if (!(rawVersion instanceof Integer || rawVersion instanceof Long) || !(rawHash instanceof String)
				|| !UpdatePolicy.metadata(((Number) rawVersion).longValue(), (String) rawHash))
			throw new IOException();
		int version = ((Number) rawVersion).intValue();
		if (closed) throw new IOException("Update abgebrochen.");
		// With build 7, a server value of 8 gives Release(8, hash), and 7 or lower gives no
		// release.
		release = version > BuildConfig.VERSION_CODE ? new Release(version, (String) rawHash) : new Release(0, null);
	}

	void snapshot(Callback callback) {
		worker.execute(() -> {
			// Runs on the worker, so it waits behind any pending check before reading the release.
			try { reply(callback, new JSONObject().put("updateVersion", release.version), null); }
			catch (Exception ignored) { reply(callback, null, "Update-Status nicht verfügbar."); }
		});
	}

	void install(Callback callback) {
		// From API 26 each app needs its own unknown-sources grant. This opens that setting and
		// returns without downloading, so the caller must call install again.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
			try {
				activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
						.setData(Uri.parse("package:" + activity.getPackageName())));
				reply(callback, new JSONObject().put("installPermissionNeeded", true), null);
			} catch (Exception ignored) {
				reply(callback, null, "Bitte in Android unter Apps > Order Terminal das Installieren unbekannter Apps erlauben.");
			}
			return;
		}
		if (!downloading.compareAndSet(false, true)) { reply(callback, null, "Ein Update wird bereits geladen."); return; }
		worker.execute(() -> {
			File archive = null;
			try {
				// Refreshes again without the claimCheck throttle, so the hash belongs to freshly
				// fetched metadata.
				refresh();
				Release current = release;
				if (current.version <= BuildConfig.VERSION_CODE || current.hash == null) throw new IOException("Aktuell ist kein Update verfügbar.");
				// Copied to locals because another check can replace release while this runs.
				int expectedVersion = current.version;
				String expectedHash = current.hash;
				File dir = new File(activity.getCacheDir(), "updates");
				if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Nicht genug Speicher für das Update.");
				File[] old = dir.listFiles();
				// Removes update files older than one day that earlier runs left behind.
				if (old != null) for (File file : old) if (file.getName().startsWith("update-") && System.currentTimeMillis() - file.lastModified() > DAY) file.delete();
				archive = File.createTempFile("update-", ".apk", dir);
				// The package is capped at 32 MiB and must arrive within 120 seconds.
				try (FileOutputStream out = new FileOutputStream(archive)) { download("/app.apk", out, 32 * 1024 * 1024, 120_000); }
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				try (InputStream in = new FileInputStream(archive)) {
					byte[] buffer = new byte[8192];
					for (int read; (read = in.read(buffer)) != -1;) digest.update(buffer, 0, read);
				}
				StringBuilder actual = new StringBuilder();
				// Lowercase hex; the comparison below ignores case.
				for (byte value : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", value & 0xff));
				if (!expectedHash.equalsIgnoreCase(actual.toString())) throw new IOException("Update-Prüfsumme stimmt nicht. Es wurde nichts installiert. Bitte später erneut versuchen.");
				verifyArchive(archive, expectedVersion, expectedHash, actual.toString());
				if (closed) throw new IOException("Update abgebrochen.");
				File verifiedArchive = archive;
				// Posted to the main thread, where startActivity runs and the printer state is
				// read.
				main.post(() -> {
					if (closed) { verifiedArchive.delete(); return; }
					try {
						if (!printerIdle.getAsBoolean()) {
							verifiedArchive.delete();
							reply(callback, null, "Bitte zuerst den Druckauftrag abschließen und das Update danach erneut starten.");
							return;
						}
						// The content URI authority is the package name plus ".updates"; the read
						// grant below lets the installer open it.
						Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", verifiedArchive);
						Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE)
								.setData(uri)
								.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						activity.startActivity(install);
						reply(callback, new JSONObject().put("installerOpened", true), null);
					} catch (Exception ignored) {
						verifiedArchive.delete();
						reply(callback, null, "Android-Installer konnte nicht geöffnet werden. Bitte Installationsberechtigung und Speicher prüfen.");
					} finally {
						// Cleared only here, so a new install cannot start while the hand-off is
						// still pending.
						downloading.set(false);
					}
				});
				// The posted task now owns the file and deletes it if needed.
				archive = null;
			} catch (Exception error) {
				downloading.set(false);
				String message = error.getMessage();
				// Passes the message through for IllegalArgumentException, or for an IOException
				// whose message starts with "Update-". Everything else gets the generic text.
				reply(callback, null, error instanceof IllegalArgumentException || error instanceof IOException && message != null && message.startsWith("Update-")
						? message : "Update konnte nicht geladen oder geprüft werden. Bitte Verbindung und Speicher prüfen und später erneut versuchen.");
			} finally {
				// Deletes a partial or unverified file; it stays null once the posted task owns
				// it.
				if (archive != null) archive.delete();
			}
		});
	}

	private void verifyArchive(File archive, int expectedVersion, String expectedHash, String actualHash) throws Exception {
		PackageManager packages = activity.getPackageManager();
		// From API 28 the signing certificates are read instead of the older signatures field.
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
		PackageInfo current = packages.getPackageInfo(activity.getPackageName(), flags);
		PackageInfo candidate = packages.getPackageArchiveInfo(archive.getAbsolutePath(), flags);
		if (candidate == null) throw new IOException("Update-Paket ist ungültig. Es wurde nichts installiert.");
		UpdatePolicy.verify(expectedVersion, expectedHash, actualHash,
				current.packageName, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? current.getLongVersionCode() : current.versionCode, signatures(current),
				candidate.packageName, Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? candidate.getLongVersionCode() : candidate.versionCode, signatures(candidate));
	}

	private byte[][] signatures(PackageInfo information) {
		// On API 28 and later, a missing signingInfo yields null. Otherwise the current content
		// signers are used.
		Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? information.signingInfo == null ? null
				: information.signingInfo.getApkContentsSigners() : information.signatures;
		if (signatures == null) return null;
		byte[][] encoded = new byte[signatures.length][];
		for (int index = 0; index < signatures.length; index++) encoded[index] = signatures[index].toByteArray();
		return encoded;
	}

	/**
	 * The deadline covers the whole body, and redirects are not followed. Identity encoding makes
	 * the bytes counted match Content-Length.
	 */
	private void download(String path, OutputStream destination, int maxBytes, long deadlineMillis) throws Exception {
		HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
		active = connection;
		long deadline = SystemClock.elapsedRealtime() + deadlineMillis;
		try {
			connection.setConnectTimeout(5_000); connection.setReadTimeout(5_000); connection.setInstanceFollowRedirects(false);
			connection.setUseCaches(false); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Cache-Control", "no-cache");
			// An unknown length (-1) passes this check; the running total below still enforces the
			// cap.
			if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK || connection.getContentLengthLong() > maxBytes) throw new IOException();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192]; int total = 0;
				for (;;) {
					long millisLeft = deadline - SystemClock.elapsedRealtime();
					if (closed || Thread.currentThread().isInterrupted() || millisLeft <= 0) throw new IOException();
					// With 2000 ms left, the read timeout becomes 2000 ms, so a stalled read
					// cannot pass the deadline by more than that.
					connection.setReadTimeout((int) Math.min(5_000, millisLeft));
					int read = in.read(buffer); if (read == -1) break;
					total += read; if (total > maxBytes) throw new IOException();
					destination.write(buffer, 0, read);
				}
			}
		} finally { active = null; connection.disconnect(); }
	}

	/**
	 * Callbacks always run on the main thread and are skipped after close.
	 */
	private void reply(Callback callback, JSONObject data, String message) { main.post(() -> { if (!closed) callback.done(data, message); }); }

	@Override public void close() {
		// The flag is set first so running tasks see it. The disconnect unblocks a pending read,
		// shutdownNow interrupts the worker, and removing callbacks drops any queued replies.
		closed = true;
		HttpsURLConnection current = active;
		if (current != null) current.disconnect();
		worker.shutdownNow();
		main.removeCallbacksAndMessages(null);
	}

	/**
	 * Immutable, so a reader of the volatile field sees a version and hash that belong together.
	 */
	private static final class Release {
		final int version; final String hash;
		Release(int version, String hash) { this.version = version; this.hash = hash; }
	}
}
