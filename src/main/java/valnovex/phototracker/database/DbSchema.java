/*
 * Defines the layout of the local database as string and number constants. Each table is a nested
 * class that holds its table name, a Cols class with column names, and SQL_CREATE_CLAUSE and
 * SQL_DROP_CLAUSE statements. Each CREATE string is built by joining its Cols constants, so
 * renaming a column constant also changes the table created from it. The top-level integers are
 * shared status codes, such as active, deleted, sync, new, online and message kind; the CREATE
 * strings use them as column defaults. No foreign keys are declared, so links such as user_uuid or
 * track_uuid between tables exist only where stored values match.
 */
package valnovex.phototracker.database;

import java.util.Locale;
import java.util.TimeZone;

import valnovex.phototracker.model.AccessTypes;
import valnovex.phototracker.model.Track;
import valnovex.phototracker.model.User;

/**
 * Has only static members, and each table is a nested class. A column is therefore written as
 * DbSchema.TracksTable.Cols.UUID, and the same word (uuid, active, time_stamp) can repeat across
 * tables without a clash.
 */
public class DbSchema {

    /**
     * These are values for the MessagesTable new column. That column has no type and no default,
     * so a message inserted without it holds NULL, not NOT_NEW.
     */
    public static final int NOT_NEW = 0;
    public static final int NEW = 1;

    /**
     * These are values for the TracksTable online column. Its CREATE default is the literal 0,
     * which equals OFFLINE.
     */
    public static final int OFFLINE = 0;
    public static final int ONLINE = 1;

    /**
     * These are values for MessagesTable service_desk. Its CREATE default of 0 equals
     * REGULAR_MESSAGE, so a message inserted without that column counts as regular.
     */
    public static final int REGULAR_MESSAGE = 0;
    public static final int SERVICE_DESK_MESSAGE = 1;

    /**
     * Written into the Users CREATE string as the show_adds default, so a new user row holds 0
     * there unless the insert sets a value.
     */
    public static final int SHOW_ADDS = 0;

    public static final int PREMIUM_USER = 1;

    /**
     * Name of the implicit row id the database keeps for each row. TrackLocationsTable declares no
     * primary key, so this id is the only thing that tells two identical location rows apart.
     */
    public static final String ROW_ID = "rowid";
    /**
     * No CREATE string here uses this name, so it can appear only as an alias for a result column,
     * never as a stored column.
     */
    public static final String RECORD_COUNT = "record_count";
    /**
     * These are boxed Integer, not int, so any expression that uses them, such as the DEFAULT
     * parts of the CREATE strings, is not a compile-time constant and is built when the class
     * initializes. Concatenation renders them as 0, 1 and 2.
     */
    public static final Integer NOT_ACTIVE = 0;
    public static final Integer ACTIVE = 1;
    public static final Integer DELETED = 2;
    /**
     * SYNC and NOT_SYNC reuse the ACTIVE and NOT_ACTIVE objects, so a sync column holds 0 before a
     * sync and 1 after. The two pairs share values and can be told apart only by the column that
     * holds them.
     */
    public static final Integer SYNC = ACTIVE;
    public static final Integer NOT_SYNC = NOT_ACTIVE;

    /**
     * Read once, when DbSchema initializes, and spliced into every time_zone DEFAULT. For example,
     * a default zone of Europe/Berlin yields time_zone TEXT DEFAULT 'Europe/Berlin'. A table keeps
     * the default it was created with, even if the JVM default zone differs in a later process.
     */
    public static final String DEFAULT_TIME_ZONE = TimeZone.getDefault().getID();
    /**
     * Uses the Locale.toString form, such as en_US. It is read once at initialization and fixed
     * into the Users locale default in the same way as the time zone.
     */
    public static final String DEFAULT_LOCALE = Locale.getDefault().toString();

    /**
     * Users are keyed by uuid, so a second insert with the same uuid fails unless the statement
     * names a conflict action such as replace.
     */
    public static final class UsersTable {

        public static final String NAME = "Users";

        /**
         * Lists every column name the Users SQL uses. The CREATE string orders them differently
         * (server_time_stamp comes near the end, create_time_stamp after google_email), so code
         * that reads columns by position must follow the CREATE order, not this one.
         */
        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String EMAIL = "email";
            public static final String PASSWORD = "password";
            public static final String NAME = "name";
            public static final String FULL_NAME = "full_name";
            public static final String REGISTRATION_TOKEN = "registration_token";
            public static final String ACCESS_TOKEN = "access_token";
            public static final String ACTIVE = "active";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
            public static final String TIME_STAMP = "time_stamp";
            public static final String CREATE_TIME_STAMP = "create_time_stamp";
            public static final String FLICKR_ACCESS_TOKEN = "flickr_access_token";
            public static final String FLICKR_ACCESS_TOKEN_SECRET = "flickr_access_token_secret";
            public static final String FAVORITES_DATA = "favorites_data";
            public static final String SHOW_ADDS = "show_adds";
            public static final String ADD_INFO = "add_info";
            public static final String LOCALE = "locale";
            public static final String GOOGLE_ID = "google_id";
            public static final String GOOGLE_EMAIL = "google_email";
            public static final String HIDE_TRACKS_DATA = "hide_tracks_data";
            public static final String PHOTO_CLOUD_TYPE = "photo_cloud_type";
            /**
             * The Java name and the stored name differ. This constant holds the text
             * mailru_access_token, and the table is created with a column of that name.
             */
            public static final String MAILRU_REFRESH_TOKEN = "mailru_access_token";
            public static final String MAILRU_UID = "mailru_uid";
            public static final String VK_ACCESS_TOKEN = "vk_access_token";
            public static final String VK_ACCESS_TOKEN_PRO = "vk_access_token_pro";
            public static final String GOOGLE_PHOTOS_ACCESS_TOKEN = "google_photos_access_token";
            public static final String GOOGLE_PHOTOS_ACCESS_TOKEN_PRO = "google_photos_access_token_pro";
            public static final String HIDE_ONLINE_USERS = "hide_online_users";
        }
        /**
         * Only four columns carry a type: active, show_adds, locale and photo_cloud_type. Of
         * these, only the last three have a default, so an insert that omits any other column
         * leaves NULL there. As an example, show_adds is emitted as show_adds integer DEFAULT 0.
         * The photo_cloud_type default is the text form of User.PhotoCloudTypes.NONE placed
         * straight into the SQL, so that constant has to render as a valid SQL literal.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.UUID + ", " +
                        Cols.EMAIL + ", " +
                        Cols.PASSWORD + ", " +
                        Cols.NAME + ", " +
                        Cols.FULL_NAME + ", " +
                        Cols.REGISTRATION_TOKEN + ", " +
                        Cols.ACCESS_TOKEN + ", " +
                        Cols.ACTIVE + " integer, " +
                        Cols.TIME_STAMP + ", " +
                        Cols.FLICKR_ACCESS_TOKEN + ", " +
                        Cols.FLICKR_ACCESS_TOKEN_SECRET + ", " +
                        Cols.FAVORITES_DATA + ", " +
                        Cols.SHOW_ADDS + " integer DEFAULT " + SHOW_ADDS + ", " +
                        Cols.ADD_INFO + ", " +
                        Cols.LOCALE + " TEXT DEFAULT '" + DEFAULT_LOCALE + "', " +
                        Cols.GOOGLE_ID + ", " +
                        Cols.GOOGLE_EMAIL + ", " +
                        Cols.CREATE_TIME_STAMP + ", " +
                        Cols.HIDE_TRACKS_DATA + ", " +
                        Cols.PHOTO_CLOUD_TYPE + " integer DEFAULT " + User.PhotoCloudTypes.NONE + ", " +
                        Cols.MAILRU_REFRESH_TOKEN + ", " +
                        Cols.MAILRU_UID + ", " +
                        Cols.VK_ACCESS_TOKEN + ", " +
                        Cols.VK_ACCESS_TOKEN_PRO + ", " +
                        Cols.GOOGLE_PHOTOS_ACCESS_TOKEN + ", " +
                        Cols.GOOGLE_PHOTOS_ACCESS_TOKEN_PRO + ", " +
                        Cols.SERVER_TIME_STAMP + ", " +
                        Cols.HIDE_ONLINE_USERS + ", " +
                        "PRIMARY KEY (" + Cols.UUID + ")" +
                        ")";
        /**
         * With if exists, the drop does nothing when the table is absent, so it can run before a
         * CREATE on a fresh database. When the table does exist, the drop discards every row it
         * held.
         */
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    /**
     * Holds one avatar row per user, keyed by user_uuid. The row stores a blob_uuid value rather
     * than image bytes, and nothing in the schema checks that a Blobs row with that uuid exists.
     */
    public static final class UserAvatarsTable {

        public static final String NAME = "UserAvatars";

        public static final class Cols {
            public static final String USER_UUID = "user_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
            public static final String BLOB_UUID = "blob_uuid";
            public static final String SYNC = "sync";
        }
        /**
         * A new avatar row starts with sync 0 (NOT_SYNC) unless the insert gives a value.
         * server_time_stamp is declared third in Cols but created last in the table.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.USER_UUID + ", " +
                        Cols.TIME_STAMP + ", " +
                        Cols.BLOB_UUID + ", " +
                        Cols.SYNC + " integer DEFAULT " + NOT_SYNC + ", " +
                        Cols.SERVER_TIME_STAMP + ", " +
                        "PRIMARY KEY (" + Cols.USER_UUID + ")" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    /**
     * Stores blobs keyed by uuid, and data is the only typed column (BLOB). Writing the same uuid
     * again collides on the key.
     */
    public static final class BlobsTable {
        public static final String NAME = "Blobs";

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String DATA = "data";
        }
        /**
         * Built only from string literals, so this is a compile-time constant that the Java
         * compiler copies into every class that reads it. After it is edited, those classes must
         * be recompiled to see the change. Strings that use DEFAULT_TIME_ZONE, DEFAULT_LOCALE or
         * the Integer codes are instead built at class initialization.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.UUID + ", " +
                        Cols.DATA + " BLOB, " +
                        "PRIMARY KEY (" + Cols.UUID + ")" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    /**
     * Holds track headers keyed by uuid. Location rows in TrackLocationsTable and comment, like
     * and notification rows refer to a track only through a matching track_uuid value.
     */
    public static final class TracksTable {

        public static final String NAME = "Tracks";

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String START_TIME = "start_time";
            public static final String END_TIME = "end_time";
            public static final String DISTANCE = "distance";
            public static final String COMMENT = "comment";
            public static final String COMMENT_TRANSLATED = "comment_translated";
            /**
             * Deprecated only on the Java side. The CREATE string still includes this column, so
             * every Tracks table created from this class has it.
             */
            @Deprecated
            public static final String TRACK_DATA = "track_data";
            public static final String PHOTO_FILES = "photo_files";
            public static final String TIME_STAMP = "time_stamp";
            public static final String SYNC = "sync";
            public static final String ACTIVE = "active";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
            public static final String TRACK_TYPE = "track_type";
            public static final String ACCESS_TYPE = "access_type";
            public static final String TIME_ZONE = "time_zone";
            public static final String TOTAL_CLIMB = "total_climb";
            public static final String TOTAL_CLIMB_UP = "total_climb_up";
            public static final String TOTAL_CLIMB_DOWN = "total_climb_down";
            /**
             * The four bound columns default to 0, so a track saved without bounds reads back as a
             * zero-size box at latitude 0, longitude 0, not as NULL.
             */
            public static final String SOUTHWEST_LATITUDE = "southwest_latitude";
            public static final String SOUTHWEST_LONGITUDE = "southwest_longitude";
            public static final String NORTHEAST_LATITUDE = "northeast_latitude";
            public static final String NORTHEAST_LONGITUDE = "northeast_longitude";
            public static final String ONLINE = "online";
            public static final String MAX_CLIMB = "max_climb";
        }

        /**
         * Track.TrackTypes.WALK_TRACK_TYPE and AccessTypes.PUBLIC_TYPE are joined as text into
         * DEFAULT clauses. Changing them alters the default only for tables created afterwards; an
         * existing table keeps the value it was created with. For example, a track inserted with
         * only uuid and user_uuid gets sync 0, active 1, all climbs and bounds 0, online 0, and
         * the time zone read at startup.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.UUID + ", " +
                        Cols.USER_UUID + ", " +
                        Cols.START_TIME + ", " +
                        Cols.END_TIME + ", " +
                        Cols.DISTANCE + " real, " +
                        Cols.COMMENT + ", " +
                        Cols.COMMENT_TRANSLATED + ", " +
                        Cols.TRACK_DATA + ", " +
                        Cols.PHOTO_FILES + ", " +
                        Cols.TIME_STAMP + ", " +
                        Cols.SYNC + " integer DEFAULT " + NOT_SYNC + ", " +
                        Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", " +
                        Cols.SERVER_TIME_STAMP + ", " +
                        Cols.TRACK_TYPE + " integer DEFAULT " + Track.TrackTypes.WALK_TRACK_TYPE + ", " +
                        Cols.ACCESS_TYPE + " integer DEFAULT " + AccessTypes.PUBLIC_TYPE + ", " +
                        Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', " +
                        Cols.TOTAL_CLIMB + " real DEFAULT 0, " +
                        Cols.TOTAL_CLIMB_UP + " real DEFAULT 0, " +
                        Cols.TOTAL_CLIMB_DOWN + " real DEFAULT 0, " +
                        Cols.SOUTHWEST_LATITUDE + " real DEFAULT 0, " +
                        Cols.SOUTHWEST_LONGITUDE + " real DEFAULT 0, " +
                        Cols.NORTHEAST_LATITUDE + " real DEFAULT 0, " +
                        Cols.NORTHEAST_LONGITUDE + " real DEFAULT 0, " +
                        Cols.ONLINE + " integer DEFAULT 0, " +
                        Cols.MAX_CLIMB + " real DEFAULT 0, " +
                        "PRIMARY KEY (" + Cols.UUID + ")" +
                        ")";

        /**
         * Dropping Tracks leaves the rows in every other table that hold its uuids, because no
         * foreign key or cascade links them.
         */
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;

    }

    /**
     * The whole table is deprecated. It keys chunks by the pair (track_uuid, track_data_index), so
     * each index can appear once per track, and an insert without an index uses 0.
     */
    @Deprecated
    public static final class TracksDataTable {
        public static final String NAME = "TracksData";

        public static final class Cols {
            public static final String TRACK_UUID = "track_uuid";
            public static final String TRACK_DATA_INDEX = "track_data_index";
            public static final String TRACK_DATA = "track_data";
        }

        public static final int TRACK_DATA_SHORT_PREVIEW_STEP = 10;
        public static final int TRACK_DATA_MAX_LENGTH = 1000;

        /**
         * The two-column key allows many rows per track but only one row per index. Writing index
         * 0 twice for the same track collides.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.TRACK_UUID + ", " +
                        Cols.TRACK_DATA_INDEX + " integer DEFAULT 0, " +
                        Cols.TRACK_DATA + ", " +
                        "PRIMARY KEY (" + Cols.TRACK_UUID + "," + Cols.TRACK_DATA_INDEX + ")" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    /**
     * Declares no primary key, so the same track_uuid and time_stamp pair can be inserted twice
     * and both rows stay. The rows then differ only by the implicit row id that ROW_ID names.
     */
    public static final class TrackLocationsTable {
        public static final String NAME = "TrackLocations";

        public static final class Cols {
            public static final String TRACK_UUID = "track_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String LONGITUDE = "longitude";
            public static final String LATITUDE = "latitude";
            public static final String ALTITUDE = "altitude";
            public static final String HR = "hr";
            public static final String CAD = "cad";
        }

        public static final int TRACK_DATA_SHORT_PREVIEW_STEP = 10;

        /**
         * longitude and latitude are typed real but have no default, so omitting them stores NULL.
         * altitude, hr and cad instead become 0 when omitted.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.TRACK_UUID + ", " +
                        Cols.TIME_STAMP + ", " +
                        Cols.LONGITUDE + " real, " +
                        Cols.LATITUDE + " real, " +
                        Cols.ALTITUDE + " real DEFAULT 0," +
                        Cols.HR + " integer DEFAULT 0," +
                        Cols.CAD + " integer DEFAULT 0" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    /**
     * Comments are keyed by uuid. A reply can hold another comment's uuid in parent_comment_uuid,
     * which forms a tree that the schema itself does not check.
     */
    public static final class CommentsTable {

        public static final String NAME = "Comments";

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String TRACK_UUID = "track_uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String PARENT_COMMENT_UUID = "parent_comment_uuid";
            public static final String COMMENT = "comment";
            public static final String COMMENT_TRANSLATED = "comment_translated";
            public static final String TIME_STAMP = "time_stamp";
            public static final String TIME_ZONE = "time_zone";
            public static final String PHOTO_NAME = "photo_name";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
            public static final String ACTIVE = "active";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String SYNC = "sync";
        }

        /**
         * Because of the defaults active 1 and sync 0, a comment inserted without those columns
         * counts as live and not yet synced. Its latitude and longitude default to 0.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.UUID + ", " +
                        Cols.TRACK_UUID + ", " +
                        Cols.USER_UUID + ", " +
                        Cols.PARENT_COMMENT_UUID + ", " +
                        Cols.COMMENT + ", " +
                        Cols.COMMENT_TRANSLATED + ", " +
                        Cols.TIME_STAMP + ", " +
                        Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', " +
                        Cols.PHOTO_NAME + ", " +
                        Cols.SERVER_TIME_STAMP + ", " +
                        Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", " +
                        Cols.LATITUDE + " real DEFAULT 0, " +
                        Cols.LONGITUDE + " real DEFAULT 0, " +
                        Cols.SYNC + " integer DEFAULT " + NOT_SYNC + ", " +
                        "PRIMARY KEY (" + Cols.UUID + ")" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    /**
     * Holds one row per ordered pair of users. With the key (user_uuid, friend_user_uuid), the
     * pairs (A,B) and (B,A) are separate rows, and each can exist only once.
     */
    public static final class FriendsTable {
        public static final String NAME = "Friends";

        public static final class Cols {
            public static final String USER_UUID = "user_uuid";
            public static final String FRIEND_USER_UUID = "friend_user_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String ACTIVE = "active";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
        }

        /**
         * These result column names appear in no CREATE string here. They exist only in a query
         * that assigns them as aliases.
         */
        public static final class ColAliases {
            public static final String FRIEND_NAME = "friend_name";
            public static final String FRIEND_FULL_NAME = "friend_full_name";
            public static final String FRIEND_ACTIVE = "friend_active";
            /**
             * Has the same text as UsersTable.Cols.SHOW_ADDS, so a result set cannot carry both as
             * separately named columns.
             */
            public static final String SHOW_ADDS = "show_adds";
            public static final String FRIEND_GOGLE_ID = "friend_google_id";
            public static final String FRIEND_GOOGLE_EMAIL = "friend_google_email";
            public static final String FRIEND_FLICKR_ACCESS_TOKEN = "friend_flickr_access_token";
            public static final String FRIEND_MAILRU_ACCESS_TOKEN = "friend_mailru_access_token";
            public static final String FRIEND_VK_ACCESS_TOKEN = "friend_vk_access_token";
            public static final String FRIEND_VK_ACCESS_TOKEN_PRO = "friend_vk_access_token_pro";
            public static final String FRIEND_GOOGLE_PHOTOS_ACCESS_TOKEN = "friend_google_photos_access_token";
            public static final String FRIEND_GOOGLE_PHOTOS_ACCESS_TOKEN_PRO = "friend_google_photos_access_token_pro";
        }

        /**
         * active defaults to NOT_ACTIVE (0), unlike Likes, PhotoLikes, Comments, Messages, Tracks
         * and POIs, which default to ACTIVE. A friendship row inserted without active therefore
         * starts inactive.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.USER_UUID + ", " +
                        Cols.FRIEND_USER_UUID + ", " +
                        Cols.TIME_STAMP + ", " +
                        Cols.ACTIVE + " integer DEFAULT " + NOT_ACTIVE + ", " +
                        Cols.SERVER_TIME_STAMP + ", " +
                        "PRIMARY KEY (" + Cols.USER_UUID + ", " + Cols.FRIEND_USER_UUID + ")" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    /**
     * Allows at most one like per user per track. The pair (track_uuid, user_uuid) is the key, so
     * a second like by the same user on the same track collides with the first, and a re-like has
     * to update that row instead.
     */
    public static final class LikesTable {
        public static final String NAME = "Likes";

        public static final class Cols {
            public static final String TRACK_UUID = "track_uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String ACTIVE = "active";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
        }

        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.TRACK_UUID + ", " +
                        Cols.USER_UUID + ", " +
                        Cols.TIME_STAMP + ", " +
                        Cols.SERVER_TIME_STAMP + ", " +
                        Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", " +
                        "PRIMARY KEY (" + Cols.TRACK_UUID + ", " + Cols.USER_UUID + ")" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    /**
     * Adds photo_name to the like key, so one user can like several photos of the same track, but
     * each photo only once.
     */
    public static final class PhotoLikesTable {
        public static final String NAME = "PhotoLikes";

        public static final class Cols {
            public static final String TRACK_UUID = "track_uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String PHOTO_NAME = "photo_name";
            public static final String TIME_STAMP = "time_stamp";
            public static final String ACTIVE = "active";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
        }

        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.TRACK_UUID + ", " +
                        Cols.USER_UUID + ", " +
                        Cols.PHOTO_NAME + ", " +
                        Cols.TIME_STAMP + ", " +
                        Cols.SERVER_TIME_STAMP + ", " +
                        Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", " +
                        "PRIMARY KEY (" + Cols.TRACK_UUID + ", " + Cols.USER_UUID + ", " + Cols.PHOTO_NAME + ")" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    /**
     * These codes are the values stored in notification_type. Stored rows keep the number, so a
     * code must not be renumbered once rows exist; a new kind needs an unused number, and the next
     * one after the codes listed is 16.
     */
    public static final class NotificationsTable {

        public static final String NAME = "Notifications";

        public static final int NOTIFICATION_FRIEND_REQUEST = 0;
        public static final int NOTIFICATION_FRIEND_APPROVED = 1;
        public static final int NOTIFICATION_FRIEND_DECLINE = 2;
        public static final int NOTIFICATION_COMMENT = 3;
        public static final int NOTIFICATION_LIKE = 4;
        public static final int NOTIFICATION_NEW_TRACK = 5;
        public static final int NOTIFICATION_UPDATE_TRACK = 6;
        public static final int NOTIFICATION_REPLY_COMMENT = 7;
        public static final int NOTIFICATION_MESSAGE = 8;
        public static final int NOTIFICATION_PHOTO_LIKE = 9;
        public static final int NOTIFICATION_PHOTO_COMMENT = 10;
        public static final int NOTIFICATION_NEW_TRACK_ONLINE = 11;
        public static final int NOTIFICATION_GPX_UPLOADED = 12;
        public static final int NOTIFICATION_USER_LOCATION_ONLINE = 13;
        public static final int NOTIFICATION_NEW_POI = 14;
        public static final int NOTIFICATION_UPDATE_POI = 15;

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String FRIEND_USER_UUID = "friend_user_uuid";
            public static final String NOTIFICATION_TYPE = "notification_type";
            public static final String ACTIVE = "active";
            public static final String TRACK_UUID = "track_uuid";
            public static final String POI_UUID = "poi_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String TIME_ZONE = "time_zone";
            public static final String TAG = "tag";
        }
        public static final class ColAliases {
            public static final String FRIEND_NAME = "friend_name";
            public static final String FRIEND_FULL_NAME = "friend_full_name";
        }

        /**
         * Only time_zone has a default. notification_type and active have neither a type nor a
         * default, so a notification inserted without them holds NULL there, whereas most other
         * tables default active to 1.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.UUID + ", " +
                        Cols.USER_UUID + ", " +
                        Cols.FRIEND_USER_UUID + ", " +
                        Cols.NOTIFICATION_TYPE + ", " +
                        Cols.ACTIVE + ", " +
                        Cols.TRACK_UUID + ", " +
                        Cols.POI_UUID + ", " +
                        Cols.TIME_STAMP + ", " +
                        Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', " +
                        Cols.TAG + ", " +
                        "PRIMARY KEY (" + Cols.UUID + ")" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    public static final class MessagesTable {

        public static final String NAME = "Messages";

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String FROM_USER_UUID = "from_user_uuid";
            public static final String TO_USER_UUID = "to_user_uuid";
            public static final String MESSAGE = "message";
            public static final String MESSAGE_TRANSLATED = "message_translated";
            public static final String TIME_STAMP = "time_stamp";
            public static final String TIME_ZONE = "time_zone";
            public static final String SERVICE_DESK = "service_desk";
            /**
             * In this table, the column literally named server_time_stamp is the one
             * CREATED_SERVER_TIME_STAMP refers to, and SERVER_TIME_STAMP below names
             * real_server_time_stamp. A query that writes the plain text server_time_stamp, as the
             * other tables use it, reads this column, not the one SERVER_TIME_STAMP names.
             */
            public static final String CREATED_SERVER_TIME_STAMP = "server_time_stamp";
            public static final String SERVER_TIME_STAMP = "real_server_time_stamp";
            public static final String ACTIVE = "active";
            public static final String NEW = "new";
        }
        /**
         * Separate alias names for the sender and the receiver let both of their names appear in
         * one result row without clashing.
         */
        public static final class ColAliases {
            public static final String FROM_USER_NAME = "from_user_name";
            public static final String FROM_USER_FULL_NAME = "from_user_full_name";
            public static final String TO_USER_NAME = "to_user_name";
            public static final String TO_USER_FULL_NAME = "to_user_full_name";
        }

        /**
         * service_desk defaults to 0 (REGULAR_MESSAGE) and active to 1. new and both server stamps
         * have no default, so they stay NULL until they are written.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.UUID + ", " +
                        Cols.FROM_USER_UUID + ", " +
                        Cols.TO_USER_UUID + ", " +
                        Cols.MESSAGE + ", " +
                        Cols.MESSAGE_TRANSLATED + ", " +
                        Cols.NEW + ", " +
                        Cols.TIME_STAMP + ", " +
                        Cols.CREATED_SERVER_TIME_STAMP + ", " +
                        Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', " +
                        Cols.SERVICE_DESK + " integer DEFAULT 0, " +
                        Cols.SERVER_TIME_STAMP + ", " +
                        Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", " +
                        "PRIMARY KEY (" + Cols.UUID + ")" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    /**
     * Holds one blacklist row per user_uuid, and adding the same user again collides on the key.
     */
    public static final class UserBlackListTable {
        public static final String NAME = "UserBlackList";

        public static final class Cols {
            public static final String USER_UUID = "user_uuid";
            public static final String COMMENT = "comment";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
        }

        /**
         * Built only from literals, like the Blobs strings, so it is a compile-time constant that
         * is copied into the classes that use it.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.USER_UUID + ", " +
                        Cols.COMMENT + ", " +
                        Cols.SERVER_TIME_STAMP + ", " +
                        "PRIMARY KEY (" + Cols.USER_UUID + ")" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }


    /**
     * Holds one row per user, because user_uuid is the key. Storing a newer position must update
     * or replace the existing row rather than insert a second one.
     */
    public static final class UserLocationsTable {

        public static final String NAME = "UserLocations";

        public static final class Cols {
            public static final String USER_UUID = "user_uuid";
            public static final String TIME_STAMP = "time_stamp";
            public static final String TIME_ZONE = "time_zone";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
            public static final String LONGITUDE = "longitude";
            public static final String LATITUDE = "latitude";
            public static final String ALTITUDE = "altitude";
            public static final String HISTORY_DATA = "history_data";
        }

        /**
         * history_data has no type or default. The coordinates default to 0, so a row written with
         * only user_uuid reads as position 0,0 at altitude 0, in the time zone read at startup.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.USER_UUID + ", " +
                        Cols.TIME_STAMP + ", " +
                        Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', " +
                        Cols.SERVER_TIME_STAMP + ", " +
                        Cols.LONGITUDE + " real DEFAULT 0, " +
                        Cols.LATITUDE + " real DEFAULT 0, " +
                        Cols.ALTITUDE + " real DEFAULT 0, " +
                        Cols.HISTORY_DATA + ", " +
                        "PRIMARY KEY (" + Cols.USER_UUID + ")" +
                        ")";
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }

    /**
     * The table is created as POIs, which differs from the class name, so SQL must use NAME rather
     * than a name derived from the class.
     */
    public static final class POITable {

        public static final String NAME = "POIs";

        public static final class Cols {
            public static final String UUID = "uuid";
            public static final String USER_UUID = "user_uuid";
            public static final String DESCRIPTION = "description";
            public static final String CREATE_TIME = "create_time";
            public static final String PHOTO_FILES = "photo_files";
            public static final String TIME_STAMP = "time_stamp";
            public static final String SERVER_TIME_STAMP = "server_time_stamp";
            public static final String SYNC = "sync";
            public static final String ACTIVE = "active";
            public static final String ACCESS_TYPE = "access_type";
            public static final String LATITUDE = "latitude";
            public static final String LONGITUDE = "longitude";
            public static final String TIME_ZONE = "time_zone";
        }

        /**
         * The defaults mirror Tracks: sync 0, active 1, access_type from AccessTypes.PUBLIC_TYPE,
         * latitude and longitude 0, and the startup time zone. description, create_time and
         * photo_files stay NULL when omitted.
         */
        public static final String SQL_CREATE_CLAUSE =
                "create table " + NAME +
                        "(" +
                        Cols.UUID + ", " +
                        Cols.USER_UUID + ", " +
                        Cols.DESCRIPTION + ", " +
                        Cols.CREATE_TIME + ", " +
                        Cols.PHOTO_FILES + ", " +
                        Cols.SYNC + " integer DEFAULT " + NOT_SYNC + ", " +
                        Cols.ACTIVE + " integer DEFAULT " + ACTIVE + ", " +
                        Cols.ACCESS_TYPE + " integer DEFAULT " + AccessTypes.PUBLIC_TYPE + ", " +
                        Cols.LATITUDE + " real DEFAULT 0, " +
                        Cols.LONGITUDE + " real DEFAULT 0, " +
                        Cols.TIME_STAMP + ", " +
                        Cols.SERVER_TIME_STAMP + ", " +
                        Cols.TIME_ZONE + " TEXT DEFAULT '" + DEFAULT_TIME_ZONE + "', " +
                        "PRIMARY KEY (" + Cols.UUID + ")" +
                        ")";
        /**
         * Like the other drop strings, this removes the table together with its rows. Recreating
         * it with SQL_CREATE_CLAUSE gives an empty table whose defaults, such as the time zone,
         * are those read when this process started.
         */
        public static final String SQL_DROP_CLAUSE =
                "drop table if exists " + NAME;
    }
}
