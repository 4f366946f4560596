package in.drarivo.dial;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "in.drarivo.dial";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.35";
    public static final int VERSION_CODE = 1035;

    // Google Sign-In web (server) client id.
    public static final String DIAL_GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";

    // Identity/API base URL; the JVM system property dial.api.base.url points a run elsewhere.
    public static final String DIAL_API_BASE_URL = System.getProperty("dial.api.base.url", "https://service.example");
}
