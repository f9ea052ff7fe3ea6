package eu.minovo.orderterminal;

public final class BuildConfig {
	public static final String APPLICATION_ID = "eu.minovo.orderterminal.prototype";
	public static final String APP_ORIGIN = "https://orderterminal.example";
	public static final boolean DEBUG = false;
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 7;
	public static final String VERSION_NAME = "0.3.1";
}
