package us.dralemex.caregiver;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "us.dralemex.caregiver";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 38;
    public static final String VERSION_NAME = "1.3.12";
    public static final String BUILD_DATE = "2026-11-05";
    public static final String CC_BASE_URL = "https://office.example";
    // Where the app looks for notices about available updates.
    public static final String UPDATE_MANIFEST_URL =
            "https://updates.example/download/latest.json";
}
