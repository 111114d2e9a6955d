/*
 * Each descriptor pairs a notification id with the channel id, channel name and importance it is
 * posted on. The fixed rows are shared static instances with ids 1 through 32. The copy
 * constructor makes a new descriptor on another one's channel, drawing its id from a process-wide
 * counter that starts at 1000. The fixed ids and the copy ids therefore cannot collide while the
 * fixed ids stay below 1000.
 */
package valnovex.phototracker.notification;

import android.app.NotificationManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Id and channel of one kind of system notification. The *_TEMPLATE descriptors are copied
 * through the constructor: each copy gets its own id on the template's channel, so several
 * uploads can show at once.
 */
public class NotificationDescriptor {

    /**
     * These are aliases so each row fits on one line; the values are the platform's channel
     * importance levels.
     */
    private static final int IMPORTANCE_LOW = NotificationManager.IMPORTANCE_LOW;
    private static final int IMPORTANCE_DEFAULT = NotificationManager.IMPORTANCE_DEFAULT;

    /**
     * Several rows share each channel id and repeat its name and importance, so keep them matching
     * when adding a row. For example, every CHANNEL_PROGRESS row uses "Uploads and downloads" with
     * IMPORTANCE_LOW, and every CHANNEL_SOCIAL row uses "Notifications" with IMPORTANCE_DEFAULT.
     */
    private static final String CHANNEL_SERVICE = "phototracker_service";
    private static final String CHANNEL_PROGRESS = "phototracker_progress";
    private static final String CHANNEL_SOCIAL = "phototracker_social";
    private static final String CHANNEL_ERROR = "phototracker_error";

    /**
     * The fixed ids run 1 to 32 with no repeats. A new row needs an unused id below 1000, or it
     * may equal an id already handed to a copy.
     */
    public static final NotificationDescriptor DEFAULT = new NotificationDescriptor(1, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor DOWNLOAD = new NotificationDescriptor(2, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);
    public static final NotificationDescriptor DOWNLOAD_GROUP = new NotificationDescriptor(3, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);
    public static final NotificationDescriptor ERROR = new NotificationDescriptor(4, CHANNEL_ERROR, "Errors", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor SYNC_SERVICE = new NotificationDescriptor(5, CHANNEL_SERVICE, "Running services", IMPORTANCE_LOW);
    public static final NotificationDescriptor GPS_SERVICE = new NotificationDescriptor(6, CHANNEL_SERVICE, "Running services", IMPORTANCE_LOW);
    public static final NotificationDescriptor GPS_CURRENT_LOCATION_SERVICE_LIVE = new NotificationDescriptor(7, CHANNEL_SERVICE, "Running services", IMPORTANCE_LOW);
    public static final NotificationDescriptor NEW_TRACK = new NotificationDescriptor(8, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor NEW_TRACK_LIVE = new NotificationDescriptor(9, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor UPDATE_TRACK = new NotificationDescriptor(10, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor COMMENT = new NotificationDescriptor(11, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor REPLY_COMMENT = new NotificationDescriptor(12, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor PHOTO_COMMENT = new NotificationDescriptor(13, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor LIKE = new NotificationDescriptor(14, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor PHOTO_LIKE = new NotificationDescriptor(15, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor MESSAGE = new NotificationDescriptor(16, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor USER_ADD = new NotificationDescriptor(17, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor USER_ACCEPT = new NotificationDescriptor(18, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor USER_DECLINE = new NotificationDescriptor(19, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor GPX_UPLOADED = new NotificationDescriptor(20, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor NEW_POI = new NotificationDescriptor(21, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor UPDATE_POI = new NotificationDescriptor(22, CHANNEL_SOCIAL, "Notifications", IMPORTANCE_DEFAULT);
    public static final NotificationDescriptor UPLOAD_TRACK = new NotificationDescriptor(23, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);
    public static final NotificationDescriptor UPLOAD_TRACK_GROUP = new NotificationDescriptor(24, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);
    public static final NotificationDescriptor UPLOAD_POI = new NotificationDescriptor(25, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);
    /**
     * A copy takes only the channel id, name and importance from a template; the template's own
     * id, such as 26 here, is never given to a copy.
     */
    public static final NotificationDescriptor FLICKR_UPLOAD_TEMPLATE = new NotificationDescriptor(26, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);
    public static final NotificationDescriptor FLICKR_UPLOAD_GROUP = new NotificationDescriptor(27, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);
    public static final NotificationDescriptor GOOGLE_PHOTOS_UPLOAD_TEMPLATE = new NotificationDescriptor(28, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);
    public static final NotificationDescriptor GOOGLE_PHOTOS_UPLOAD_GROUP = new NotificationDescriptor(29, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);
    public static final NotificationDescriptor MAILRU_UPLOAD_TEMPLATE = new NotificationDescriptor(30, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);
    public static final NotificationDescriptor MAILRU_UPLOAD_GROUP = new NotificationDescriptor(31, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);
    public static final NotificationDescriptor VK_UPLOAD_GROUP = new NotificationDescriptor(32, CHANNEL_PROGRESS, "Uploads and downloads", IMPORTANCE_LOW);

    /**
     * Ids handed to template copies start above the fixed ones.
     */
    private static final AtomicInteger mNextId = new AtomicInteger(1000);

    /**
     * All four fields are final and set only through the private constructor, so a descriptor
     * never changes once built and the static rows can be shared freely.
     */
    private final int mId;
    private final String mChannelId;
    private final String mChannelName;
    private final int mImportanceLevel;

    /**
     * The constructor is private, so descriptors come only from the static rows or the copy
     * constructor. Every row passes one of the two importance aliases above.
     */
    private NotificationDescriptor(int id, String channelId, String channelName, int importanceLevel) {
        mId = id;
        mChannelId = channelId;
        mChannelName = channelName;
        mImportanceLevel = importanceLevel;
    }

    /**
     * getAndIncrement is atomic, so copies made at the same time on different threads never
     * receive the same id. The first copy in a process gets 1000 and the next gets 1001, whatever
     * the template. Any descriptor can be copied, not only the *_TEMPLATE rows: GPS_SERVICE is
     * copied for the live track notification. The counter is static, so it restarts at 1000 in
     * each new process.
     */
    public NotificationDescriptor(NotificationDescriptor template) {
        this(mNextId.getAndIncrement(), template.getChannelId(), template.getChannelName(), template.getImportanceLevel());
    }

    public int getId() {
        return mId;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public int getImportanceLevel() {
        return mImportanceLevel;
    }
}
