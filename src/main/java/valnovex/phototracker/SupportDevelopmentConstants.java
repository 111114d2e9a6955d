package valnovex.phototracker;

public class SupportDevelopmentConstants {

    // Application ID из консоли RuStore
    public static final String RUSTORE_CONSOLE_APPLICATION_ID = "YOUR_RUSTORE_APPLICATION_ID";

    // URL Scheme
    public static final String RUSTORE_YOUR_APP_SCHEMA = "tracker-schema";
}
