/*
 * Normalizes URLs to bare https origins and checks them against allowlists to gate navigation and
 * printer actions. It also maps printer model names to driver ids.
 */
package eu.minovo.orderterminal;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

final class BridgePolicy {
	static String origin(String raw) {
		try {
			URI uri = URI.create(raw);
			String host = uri.getHost();
			if (!"https".equals(uri.getScheme()) || host == null || uri.getUserInfo() != null
					|| uri.getPort() != -1 && uri.getPort() != 443) return null;
			return "https://" + host.toLowerCase(Locale.ROOT);
		} catch (IllegalArgumentException | NullPointerException ignored) {
			return null;
		}
	}

	static boolean customerOrigin(String raw) {
		String origin = origin(raw);
		// The raw value must already equal its normalized form and be a single-label subdomain.
		return origin != null && origin.equals(raw) && origin.matches("https://[a-z0-9][a-z0-9-]*\\.orderterminal\\.example");
	}

	static boolean allows(String current, Set<String> allowedOrigins) {
		String origin = origin(current);
		return origin != null && allowedOrigins.contains(origin);
	}

	static boolean allowsNavigation(String current, Set<String> allowedOrigins, String customerOrigin) {
		String origin = origin(current);
		// A null origin fails allows first, so origin.equals is never reached.
		return allows(current, allowedOrigins) && (BuildConfig.APP_ORIGIN.equals(origin) || origin.equals(customerOrigin));
	}

	static boolean allowsPrinterAction(String current, Set<String> allowedOrigins, String customerOrigin) {
		return customerOrigin != null && customerOrigin.equals(current) && customerOrigin(current) && allows(current, allowedOrigins);
	}

	static String driver(String model) {
		String value = model == null ? "" : model.toLowerCase(Locale.ROOT);
		if (value.startsWith("mc-print3") || value.startsWith("mcp31")) return "star";
		// For example, "TM-m30II-H" matches but "tm-m30iii" does not.
		if (value.matches("tm-m30ii(?:[-_ ].*)?")) return "epson";
		if (value.equals("innerprinter")) return "inner-bt";
		return "unsupported";
	}
}
