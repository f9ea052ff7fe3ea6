/*
 * Plain JUnit tests of the static rules in BridgePolicy, ReceiptPolicy and UpdatePolicy, run
 * without an activity. They fix which URLs count as origins, which origin may be a customer page,
 * where navigation and printing are allowed and which driver a model name gets. They also fix the
 * limits and encoding of receipt text, the checks on update metadata and downloaded archives, and
 * when a check is due.
 */
package eu.minovo.orderterminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;

public class PolicyTest {
	private static final String SHOP = "https://shop-1.orderterminal.example";
	private static final Set<String> ALLOWED = Set.of(BuildConfig.APP_ORIGIN, SHOP);
	/**
	 * 64 hex characters, the length of a SHA-256 digest in hex.
	 */
	private static final String HASH = "ab".repeat(32);
	/**
	 * A single signer given as raw bytes.
	 */
	private static final byte[][] KEY = {{1, 2}};

	@Test public void originAcceptsOnlyHttpsOnPort443WithoutUserInfo() {
		// The host is lower-cased, and the default port, path and query are dropped.
		assertEquals("https://shop.example", BridgePolicy.origin("https://SHOP.example:443/order?x=1"));
		assertNull(BridgePolicy.origin("http://shop.example/"));
		// A port other than 443 is refused, as are http, user info, text that is no URL, and null.
		assertNull(BridgePolicy.origin("https://shop.example:8443/"));
		assertNull(BridgePolicy.origin("https://user@shop.example/"));
		assertNull(BridgePolicy.origin("not a url"));
		assertNull(BridgePolicy.origin(null));
	}

	@Test public void customerOriginIsOnlyACanonicalSubdomain() {
		assertTrue(BridgePolicy.customerOrigin(SHOP));
		// Only the exact canonical form passes: a trailing slash, an upper-case letter, the app
		// origin itself or a host that only begins with the expected domain all fail.
		assertFalse(BridgePolicy.customerOrigin(SHOP + "/"));
		assertFalse(BridgePolicy.customerOrigin("https://Shop.orderterminal.example"));
		assertFalse(BridgePolicy.customerOrigin(BuildConfig.APP_ORIGIN));
		assertFalse(BridgePolicy.customerOrigin("https://shop.orderterminal.example.evil"));
	}

	@Test public void navigationStaysOnAppAndCustomerOrigins() {
		assertTrue(BridgePolicy.allowsNavigation(BuildConfig.APP_ORIGIN + "/start", ALLOWED, null));
		assertTrue(BridgePolicy.allowsNavigation(SHOP + "/menu", ALLOWED, SHOP));
		// Being in the allowed set is not enough; the customer origin must also have been set, and
		// here it is null.
		assertFalse(BridgePolicy.allowsNavigation(SHOP + "/menu", ALLOWED, null));
		assertFalse(BridgePolicy.allowsNavigation("https://other.example/", ALLOWED, SHOP));
	}

	@Test public void onlyTheCustomerPageMayPrint() {
		assertTrue(BridgePolicy.allowsPrinterAction(SHOP, ALLOWED, SHOP));
		// The app page may not print, and the customer origin must be both set and in the allowed
		// set.
		assertFalse(BridgePolicy.allowsPrinterAction(BuildConfig.APP_ORIGIN, ALLOWED, SHOP));
		assertFalse(BridgePolicy.allowsPrinterAction(SHOP, ALLOWED, null));
		assertFalse(BridgePolicy.allowsPrinterAction(SHOP, Collections.singleton(BuildConfig.APP_ORIGIN), SHOP));
	}

	@Test public void driverFollowsTheModelName() {
		assertEquals("star", BridgePolicy.driver("mC-Print3"));
		assertEquals("star", BridgePolicy.driver("MCP31 (123)"));
		assertEquals("epson", BridgePolicy.driver("TM-m30II"));
		assertEquals("epson", BridgePolicy.driver("TM-m30II-H"));
		assertEquals("inner-bt", BridgePolicy.driver("InnerPrinter"));
		// Known model names map to a driver name; other names and null get unsupported.
		assertEquals("unsupported", BridgePolicy.driver("TM-m30III"));
		assertEquals("unsupported", BridgePolicy.driver(null));
	}

	@Test public void receiptLimitsLinesLengthAndSize() {
		// Each line, blank ones included, ends with a newline.
		assertEquals("Kaffee\n \n", ReceiptPolicy.text(new String[] {"Kaffee", " "}));
		assertThrows(IllegalArgumentException.class, () -> ReceiptPolicy.text(new String[0]));
		// No lines and 501 lines are refused, as is a single line of 257 characters.
		assertThrows(IllegalArgumentException.class, () -> ReceiptPolicy.text(new String[501]));
		assertThrows(IllegalArgumentException.class, () -> ReceiptPolicy.text(new String[] {"x".repeat(257)}));
		// 200 lines of 200 characters pass the count and line-length limits but total 40,000
		// characters plus 200 newlines, which the total size limit refuses.
		String[] large = new String[200];
		Arrays.fill(large, "x".repeat(200));
		assertThrows(IllegalArgumentException.class, () -> ReceiptPolicy.text(large));
	}

	@Test public void receiptRefusesControlCharactersAndSeparators() {
		// Tab, escape, the Unicode line and paragraph separators and a character written as a
		// surrogate pair are all refused.
		for (String line : new String[] {"a\tb", "a\u001bb", "a\u2028b", "a\u2029b", "\ud83d\ude00"})
			assertThrows(IllegalArgumentException.class, () -> ReceiptPolicy.text(new String[] {line}));
	}

	@Test public void receiptWithoutVisibleCharacterIsEmpty() {
		// Blank lines alone count as empty; this is the message the print action shows in
		// MainActivityTest.
		IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
				() -> ReceiptPolicy.text(new String[] {" ", ""}));
		assertEquals("Der Bon ist leer.", error.getMessage());
	}

	@Test public void westernBytesAreWindows1252() throws Exception {
		// In windows-1252, € is 0x80 and ü is 0xFC; Ω has no windows-1252 byte and is refused.
		assertEquals(Arrays.toString(new byte[] {(byte) 0x80, (byte) 0xFC}), Arrays.toString(ReceiptPolicy.westernBytes("€ü")));
		assertThrows(IllegalArgumentException.class, () -> ReceiptPolicy.westernBytes("Ω"));
	}

	@Test public void metadataNeedsAPositiveIntVersionAndAHexSha256() {
		// An upper-case hash passes; version 0, one above Integer.MAX_VALUE, 63 hex characters, a
		// non-hex letter and a null hash fail.
		assertTrue(UpdatePolicy.metadata(8, HASH.toUpperCase()));
		assertFalse(UpdatePolicy.metadata(0, HASH));
		assertFalse(UpdatePolicy.metadata(1L + Integer.MAX_VALUE, HASH));
		assertFalse(UpdatePolicy.metadata(8, HASH.substring(1)));
		assertFalse(UpdatePolicy.metadata(8, HASH.replace('a', 'g')));
		assertFalse(UpdatePolicy.metadata(8, null));
	}

	@Test public void verifyChecksHashPackageVersionAndSigners() {
		String app = BuildConfig.APPLICATION_ID;
		// Arguments as used here: published version and hash, the archive's hash, installed
		// package, version and signers, then the archive's package, version and signers. Hashes
		// match regardless of case, and signers by their bytes, since a new array with equal
		// contents passes.
		UpdatePolicy.verify(8, HASH, HASH.toUpperCase(), app, 7, KEY, app, 8, new byte[][] {{1, 2}});
		// The archive's hash differs from the published one.
		assertRefused("Update-Prüfsumme", () -> UpdatePolicy.verify(8, HASH, "cd".repeat(32), app, 7, KEY, app, 8, KEY));
		assertRefused("Update-Paket", () -> UpdatePolicy.verify(8, HASH, HASH, app, 7, KEY, "other.app", 8, KEY));
		// The archive's version 9 does not match the published 8.
		assertRefused("Update-Paket", () -> UpdatePolicy.verify(8, HASH, HASH, app, 7, KEY, app, 9, KEY));
		// A published and archive version of 7 equals the installed 7 and is no upgrade.
		assertRefused("Update-Paket", () -> UpdatePolicy.verify(7, HASH, HASH, app, 7, KEY, app, 7, KEY));
		assertRefused("Update-Signatur", () -> UpdatePolicy.verify(8, HASH, HASH, app, 7, KEY, app, 8, new byte[][] {{3}}));
		// Missing archive signers are refused like different ones.
		assertRefused("Update-Signatur", () -> UpdatePolicy.verify(8, HASH, HASH, app, 7, KEY, app, 8, null));
	}

	@Test public void checkIsDueFirstAndThenOnceADay() {
		// -1 marks that no check happened yet, so one is due at once.
		assertTrue(UpdatePolicy.shouldCheck(-1, 0));
		// A check is due 86,400,000 ms (24 hours) after the last one; one millisecond earlier it
		// is not.
		assertFalse(UpdatePolicy.shouldCheck(1_000, 1_000 + 86_399_999L));
		assertTrue(UpdatePolicy.shouldCheck(1_000, 1_000 + 86_400_000L));
	}

	private static void assertRefused(String prefix, org.junit.function.ThrowingRunnable call) {
		// Checks the message prefix, which tells which check failed.
		assertTrue(assertThrows(IllegalArgumentException.class, call).getMessage().startsWith(prefix));
	}
}
