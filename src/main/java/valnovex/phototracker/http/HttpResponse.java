/*
 * Defines the server's response catalogue: numeric result codes, shared error responses, and
 * success texts built once at class load. Error constants are single HttpResponse instances shared
 * by every caller. addAdditionalErrorInfo and buildArgs each return a fresh copy, so those shared
 * instances keep their original text and a null additional info. Success constants are fixed
 * Strings: either Gson JSON of a code-and-description object or the bare description text. Gson
 * uses the instance field names as JSON keys, so mAdditionalErrorInfo, ErrorCode and
 * ErrorDescription form the wire format that toJson produces.
 */
package valnovex.phototracker.http;

import com.google.gson.Gson;

import valnovex.phototracker.BackendException;
import valnovex.phototracker.utils.StringUtils;

public class HttpResponse {

    /**
     * Compile-time constant, so it is already usable when the static response texts below
     * concatenate it during class initialization. Being static, it never appears in Gson output.
     */
    private static final String APPLICATION_NAME = "Travel Tracker";

    /**
     * Namespace for the integers carried in ErrorCode. SUCCESS is 0, and the error codes run
     * without gaps from 1 to 48, one per error constant below. The number is what goes into the
     * JSON, so renumbering or reusing a value changes what responses report. A non-static inner
     * class can hold these fields only because they are compile-time constants.
     */
    public class CODE {
        /**
         * Shared by every success constant. The SUCCESS_NO_CODE ones also receive it, but it does
         * not end up in their output.
         */
        public static final int SUCCESS = 0;
        public static final int ERROR_MANDATORY_PARAMETERS = 1;
        public static final int ERROR_EMAIL_EXISTS = 2;
        public static final int ERROR_SAVE_USER_FAILED = 3;
        public static final int ERROR_USER_ALREADY_EXISTS = 4;
        public static final int ERROR_WRONG_EMAIL_OR_PASSWORD = 5;
        public static final int ERROR_USER_IS_NOT_ACTIVE = 6;
        public static final int ERROR_USER_NO_ACCESS = 7;
        public static final int ERROR_INSERT_TRACK_FAILED = 8;
        public static final int ERROR_UPDATE_TRACK_FAILED = 9;
        public static final int ERROR_NO_TRACK_FOUND = 10;
        public static final int ERROR_DELETE_TRACK_FAILED = 11;
        public static final int ERROR_QUERY_USER_FAILED = 12;
        public static final int ERROR_QUERY_TRACKS_FAILED = 13;
        public static final int ERROR_SCHEMA_INIT_FAILED = 14;
        public static final int ERROR_TRACK_LIKE_FAILED = 15;
        public static final int ERROR_QUERY_COMMENTS_FAILED = 16;
        public static final int ERROR_NO_COMMENT_FOUND = 17;
        public static final int ERROR_UPDATE_COMMENT_FAILED = 18;
        public static final int ERROR_INSERT_COMMENT_FAILED = 19;
        public static final int ERROR_QUERY_LIKES_FAILED = 20;
        public static final int ERROR_QUERY_FRIENDS_FAILED = 21;
        public static final int ERROR_ADD_FRIEND_FAILED = 22;
        public static final int ERROR_ACCEPT_FRIEND_FAILED = 23;
        public static final int ERROR_SCHEMA_GET_VERSION_FAILED = 24;
        public static final int ERROR_SCHEMA_UPGRADE_FAILED = 25;
        public static final int ERROR_USER_NOT_EXISTS = 26;
        public static final int ERROR_CREATE_NOTIFICATION = 27;
        public static final int ERROR_QUERY_NOTIFICATIONS_FAILED = 28;
        public static final int ERROR_QUERY_MESSAGES_FAILED = 29;
        public static final int ERROR_NO_MESSAGE_FOUND = 30;
        public static final int ERROR_UPDATE_MESSAGE_FAILED = 31;
        public static final int ERROR_INSERT_MESSAGE_FAILED = 32;
        public static final int ERROR_DELETE_USER_FAILED = 33;
        public static final int ERROR_QUERY_PHOTO_LIKES_FAILED = 34;
        public static final int ERROR_TRACK_PHOTO_LIKE_FAILED = 35;
        public static final int ERROR_QUERY_USER_AVATARS_FAILED = 36;
        public static final int ERROR_INSERT_USER_AVATAR_FAILED = 37;
        public static final int ERROR_UPDATE_USER_AVATAR_FAILED = 38;
        public static final int ERROR_QUERY_BLOBS_FAILED = 39;
        public static final int ERROR_NO_BLOB_FOUND = 40;
        public static final int ERROR_INSERT_BLOB_FAILED = 41;
        public static final int ERROR_UPDATE_BLOB_FAILED = 42;
        public static final int ERROR_EMAIL_DOES_NOT_EXIST = 43;
        public static final int ERROR_SEND_EMAIL_FAILED = 44;
        public static final int ERROR_ASSIGN_ACCESS_TOKEN_FAILED = 45;
        public static final int ERROR_USER_HAS_BEEN_DELETED = 46;
        public static final int ERROR_USER_IS_NOT_DELETED = 47;
        public static final int ERROR_MAKE_ALL_REGULAR = 48;
    }

    /**
     * Each error constant pairs a CODE value with user-facing text and is one shared instance for
     * the whole server. Per-request variants must come from addAdditionalErrorInfo or buildArgs,
     * which copy rather than change it.
     */
    public static final HttpResponse ERROR_MANDATORY_PARAMETERS = ERROR(CODE.ERROR_MANDATORY_PARAMETERS, "Mandatory parameters should be defined.");
    public static final HttpResponse ERROR_EMAIL_EXISTS = ERROR(CODE.ERROR_EMAIL_EXISTS, "User with such e-mail is already existed. Please provide another e-mail address or use reset password function.");
    public static final HttpResponse ERROR_SAVE_USER_FAILED = ERROR(CODE.ERROR_SAVE_USER_FAILED, "Error occurred when saving user information into database. Please try again.");
    public static final HttpResponse ERROR_USER_ALREADY_EXISTS = ERROR(CODE.ERROR_USER_ALREADY_EXISTS, "Such user has not been registered. Please try to register the new user again.");
    public static final HttpResponse ERROR_USER_NOT_EXISTS = ERROR(CODE.ERROR_USER_NOT_EXISTS, "Such user not exists. Please provide correct user information and try again.");
    public static final HttpResponse ERROR_WRONG_EMAIL_OR_PASSWORD = ERROR(CODE.ERROR_WRONG_EMAIL_OR_PASSWORD, "Wrong user e-mail or password. Please try again.");
    /**
     * The embedded \n breaks are kept as-is in both getErrorDescription and the JSON string, which
     * escapes them.
     */
    public static final HttpResponse ERROR_USER_IS_NOT_ACTIVE = ERROR(CODE.ERROR_USER_IS_NOT_ACTIVE, "User is not active yet.\nYou should complete the registration process first in the provided e-mail box.\nThen try again to login.");
    public static final HttpResponse ERROR_USER_HAS_BEE_DELETED = ERROR(CODE.ERROR_USER_HAS_BEEN_DELETED, "This account has been deleted.\nIf you want to restore Your account please contact technical support.\nIt can be restored if it's not too late..");
    /**
     * The only description in the catalogue with a format placeholder. The %s stays literal until
     * buildArgs supplies the token, as described above that method.
     */
    public static final HttpResponse ERROR_USER_NO_ACCESS = ERROR(CODE.ERROR_USER_NO_ACCESS, "You don't have access to " + APPLICATION_NAME + ".\nYour wrong access token is: %s.\nPlease log off and log in again.");
    public static final HttpResponse ERROR_INSERT_TRACK_FAILED = ERROR(CODE.ERROR_INSERT_TRACK_FAILED, "Error occurred when inserting new track information into database. Please try again.");
    public static final HttpResponse ERROR_UPDATE_TRACK_FAILED = ERROR(CODE.ERROR_UPDATE_TRACK_FAILED, "Error occurred when updating track information in database. Please try again.");
    public static final HttpResponse ERROR_NO_TRACK_FOUND = ERROR(CODE.ERROR_NO_TRACK_FOUND, "Track with provided id not found.");
    public static final HttpResponse ERROR_DELETE_TRACK_FAILED = ERROR(CODE.ERROR_DELETE_TRACK_FAILED, "Error occurred when deleting track information from database. Please try again.");
    public static final HttpResponse ERROR_QUERY_USER_FAILED = ERROR(CODE.ERROR_QUERY_USER_FAILED, "Error occurred when trying to read user information from database. Please try again.");
    public static final HttpResponse ERROR_QUERY_TRACKS_FAILED = ERROR(CODE.ERROR_QUERY_TRACKS_FAILED, "Error occurred when trying to read tracks from database. Please try again.");
    public static final HttpResponse ERROR_SCHEMA_INIT_FAILED = ERROR(CODE.ERROR_SCHEMA_INIT_FAILED, "Error occurred when init database. Please try again.");
    public static final HttpResponse ERROR_TRACK_LIKE_FAILED = ERROR(CODE.ERROR_TRACK_LIKE_FAILED, "Error occurred when trying to like(unlike) track. Please try again.");
    public static final HttpResponse ERROR_QUERY_COMMENTS_FAILED = ERROR(CODE.ERROR_QUERY_COMMENTS_FAILED, "Error occurred when trying to read comments from database. Please try again.");
    public static final HttpResponse ERROR_NO_COMMENT_FOUND = ERROR(CODE.ERROR_NO_COMMENT_FOUND, "Comment with provided id not found.");
    public static final HttpResponse ERROR_UPDATE_COMMENT_FAILED = ERROR(CODE.ERROR_UPDATE_COMMENT_FAILED, "Error occurred when trying to update comment. Please try again.");
    public static final HttpResponse ERROR_INSERT_COMMENT_FAILED = ERROR(CODE.ERROR_INSERT_COMMENT_FAILED, "Error occurred when trying to insert new comment. Please try again.");
    public static final HttpResponse ERROR_QUERY_LIKES_FAILED = ERROR(CODE.ERROR_QUERY_LIKES_FAILED, "Error occurred when trying to read likes information from database. Please try again.");
    public static final HttpResponse ERROR_QUERY_FRIENDS_FAILED = ERROR(CODE.ERROR_QUERY_FRIENDS_FAILED, "Error occurred when trying to read friends information from database. Please try again.");
    public static final HttpResponse ERROR_ADD_FRIEND_FAILED = ERROR(CODE.ERROR_ADD_FRIEND_FAILED, "Error occurred when trying to add new friend. Please try again.");
    public static final HttpResponse ERROR_ACCEPT_FRIEND_FAILED = ERROR(CODE.ERROR_ACCEPT_FRIEND_FAILED, "Error occurred when trying to accept friend request. Please try again.");
    public static final HttpResponse ERROR_SCHEMA_GET_VERSION_FAILED = ERROR(CODE.ERROR_SCHEMA_GET_VERSION_FAILED, "Error occurred when getting db version. Please try again.");
    public static final HttpResponse ERROR_SCHEMA_UPGRADE_FAILED = ERROR(CODE.ERROR_SCHEMA_UPGRADE_FAILED, "Error occurred when upgrading db schema. Please try again.");
    public static final HttpResponse ERROR_CREATE_NOTIFICATION = ERROR(CODE.ERROR_CREATE_NOTIFICATION, "Error creating notification. Please try again.");
    public static final HttpResponse ERROR_QUERY_NOTIFICATIONS_FAILED = ERROR(CODE.ERROR_QUERY_NOTIFICATIONS_FAILED, "Error occurred when trying to read notifications from database. Please try again.");
    public static final HttpResponse ERROR_QUERY_MESSAGES_FAILED = ERROR(CODE.ERROR_QUERY_MESSAGES_FAILED, "Error occurred when trying to read messages from database. Please try again.");
    public static final HttpResponse ERROR_NO_MESSAGE_FOUND = ERROR(CODE.ERROR_NO_MESSAGE_FOUND, "Message with provided id not found.");
    public static final HttpResponse ERROR_UPDATE_MESSAGE_FAILED = ERROR(CODE.ERROR_UPDATE_MESSAGE_FAILED, "Error occurred when trying to update message. Please try again.");
    public static final HttpResponse ERROR_INSERT_MESSAGE_FAILED = ERROR(CODE.ERROR_INSERT_MESSAGE_FAILED, "Error occurred when trying to insert new message. Please try again.");
    public static final HttpResponse ERROR_DELETE_USER_FAILED = ERROR(CODE.ERROR_DELETE_USER_FAILED, "Error occurred when deleting user from database. Please try again.");
    public static final HttpResponse ERROR_QUERY_PHOTO_LIKES_FAILED = ERROR(CODE.ERROR_QUERY_PHOTO_LIKES_FAILED, "Error occurred when trying to read photo likes information from database. Please try again.");
    public static final HttpResponse ERROR_TRACK_PHOTO_LIKE_FAILED = ERROR(CODE.ERROR_TRACK_PHOTO_LIKE_FAILED, "Error occurred when trying to like(unlike) photo in track. Please try again.");
    public static final HttpResponse ERROR_QUERY_USER_AVATARS_FAILED = ERROR(CODE.ERROR_QUERY_USER_AVATARS_FAILED, "Error occurred when trying to read user avatars from database. Please try again.");
    public static final HttpResponse ERROR_INSERT_USER_AVATAR_FAILED = ERROR(CODE.ERROR_INSERT_USER_AVATAR_FAILED, "Error occurred when inserting new user avatar information into database. Please try again.");
    public static final HttpResponse ERROR_UPDATE_USER_AVATAR_FAILED = ERROR(CODE.ERROR_UPDATE_USER_AVATAR_FAILED, "Error occurred when updating user avatar information in database. Please try again.");
    public static final HttpResponse ERROR_QUERY_BLOBS_FAILED = ERROR(CODE.ERROR_QUERY_BLOBS_FAILED, "Error occurred when trying to read blobs from database. Please try again.");
    public static final HttpResponse ERROR_NO_BLOB_FOUND = ERROR(CODE.ERROR_NO_BLOB_FOUND, "Blob with provided id not found.");
    public static final HttpResponse ERROR_INSERT_BLOB_FAILED = ERROR(CODE.ERROR_INSERT_BLOB_FAILED, "Error occurred when inserting new blob into database. Please try again.");
    public static final HttpResponse ERROR_UPDATE_BLOB_FAILED = ERROR(CODE.ERROR_UPDATE_BLOB_FAILED, "Error occurred when updating blob in database. Please try again.");
    public static final HttpResponse ERROR_EMAIL_DOES_NOT_EXIST = ERROR(CODE.ERROR_EMAIL_DOES_NOT_EXIST, "User with such e-mail are not registered. Please provide correct e-mail address and try again.");
    public static final HttpResponse ERROR_SEND_EMAIL_FAILED = ERROR(CODE.ERROR_SEND_EMAIL_FAILED, "Error occurred when trying to send email to user. Please try again.");
    public static final HttpResponse ERROR_ASSIGN_ACCESS_TOKEN_FAILED = ERROR(CODE.ERROR_ASSIGN_ACCESS_TOKEN_FAILED, "Error occurred when assigning access token to the user. Please try again.");
    public static final HttpResponse ERROR_USER_IS_NOT_DELETED = ERROR(CODE.ERROR_USER_IS_NOT_DELETED, "User is not deleted. Nothing to restore.");
    public static final HttpResponse ERROR_MAKE_ALL_REGULAR = ERROR(CODE.ERROR_MAKE_ALL_REGULAR, "Error occurred when trying to make all users as regular users.");
	
	/*
	** NO CODE
	*/
    public static final String SUCCESS_REGISTRATION_COMPLETED = SUCCESS_NO_CODE(CODE.SUCCESS, "Congratulations! You are successfully completed registration process. Now you can login in " + APPLICATION_NAME + ".");

    /*
    ** SUCCESS DB
    */
    public static final String SUCCESS_DB_CREATED = SUCCESS(CODE.SUCCESS, "Congratulations!!! Database was created. You are the true hacker :)");
    /**
     * SUCCESS constants are JSON strings fixed at class load. This one holds an object with
     * ErrorCode 0 and this text as ErrorDescription. mAdditionalErrorInfo is null, so Gson's
     * default null skipping leaves that key out.
     */
    public static final String SUCCESS_DB_UPDATED = SUCCESS(CODE.SUCCESS, "Database schema was upgraded successfully.");

    /*
    ** SUCCESS TRACKS
    */
    public static final String SUCCESS_TRACK_SAVED = SUCCESS(CODE.SUCCESS, "Track has been successfully updated in database.");
    public static final String SUCCESS_TRACK_DELETED = SUCCESS(CODE.SUCCESS, "Track has been successfully deleted from database");
    public static final String SUCCESS_TRACK_LIKED = SUCCESS(CODE.SUCCESS, "Track has been successfully liked");
    public static final String SUCCESS_COMMENTED = SUCCESS(CODE.SUCCESS, "Comment has been successfully stored");
    public static final String SUCCESS_COMMENT_DELETED = SUCCESS(CODE.SUCCESS, "Comment has been successfully deleted");
    public static final String SUCCESS_FRIEND_ADDED = SUCCESS(CODE.SUCCESS, "Friend has been successfully added");
    public static final String SUCCESS_FRIEND_ACCEPTED = SUCCESS(CODE.SUCCESS, "Friend has been successfully accepted");
    public static final String SUCCESS_FRIEND_DECLINED = SUCCESS(CODE.SUCCESS, "Friend has been successfully declined");
    public static final String SUCCESS_MESSAGED = SUCCESS(CODE.SUCCESS, "Message has been successfully stored");
    public static final String SUCCESS_MESSAGE_DELETED = SUCCESS(CODE.SUCCESS, "Message has been successfully deleted");
    public static final String SUCCESS_CLEARED_INACTIVE_USERS = SUCCESS(CODE.SUCCESS, "Inactive users were successfully deleted");
    public static final String SUCCESS_PHOTO_LIKED = SUCCESS(CODE.SUCCESS, "Photo has been successfully liked");
    public static final String SUCCESS_USER_AVATAR_SAVED = SUCCESS(CODE.SUCCESS, "User avatar information has been successfully updated in database.");
    public static final String SUCCESS_BLOB_SAVED = SUCCESS(CODE.SUCCESS, "Blob has been successfully updated in database.");

    /**
     * SUCCESS_NO_CODE returns the text unchanged, so this constant is plain text, not a JSON
     * document, and carries no code. The same holds for the registration, reset-completed, delete,
     * restore and both ads constants.
     */
    public static final String SUCCESS_RESET_PASSWORD_SEND = SUCCESS_NO_CODE(CODE.SUCCESS, "Great! You are successfully reset Your password. Now you can login with blank password. After you will logged in " + APPLICATION_NAME + " we are strongly recommend you to set New password (please do not leave them blank for a long time)");
    public static final String SUCCESS_RESET_PASSWORD_COMPLETED = SUCCESS_NO_CODE(CODE.SUCCESS, "Congratulations!\nYou are successfully reset Your password.\nNow you can login with blank password.\nAfter you will logged in " + APPLICATION_NAME + " we are strongly recommend you to set New password\nPlease do not leave them blank for a long time.");

    /**
     * JSON form like the other SUCCESS constants, so it differs in shape from the plain-text reset
     * messages just above.
     */
    public static final String SUCCESS_RECALC_ADD_INFO_USERS = SUCCESS(CODE.SUCCESS, "Additional info of users were successfully updated");

    public static final String SUCCESS_DELETE_USER_COMPLETED = SUCCESS_NO_CODE(CODE.SUCCESS, "You are successfully deleted Your account :(");
    public static final String SUCCESS_RESTORE_USER_COMPLETED = SUCCESS_NO_CODE(CODE.SUCCESS, "The user has been restored. Now it is Active");
    public static final String SUCCESS_REMOVE_ADS_USER_COMPLETED = SUCCESS_NO_CODE(CODE.SUCCESS, "The user has been freed from Ads. Now it is Premium user");
    public static final String SUCCESS_ADD_ADS_USER_COMPLETED = SUCCESS_NO_CODE(CODE.SUCCESS, "The user has been assigned to watch Ads. Now it is regular user");
    public static final String SUCCESS_ALL_USERS_REGULAR = SUCCESS(CODE.SUCCESS, "All users are Regular now");

    /**
     * Static, so Gson excludes it from both toJson and SUCCESS output.
     */
    public static final String TAG = "TravelTracker";
    /**
     * Null on every shared constant; it is set only on copies made by addAdditionalErrorInfo or
     * carried over by buildArgs. Gson writes it under the key mAdditionalErrorInfo only when it is
     * non-null.
     */
    private String mAdditionalErrorInfo;
    /**
     * Serialized under the key ErrorCode, so renaming this field changes the JSON that clients
     * read.
     */
    private int ErrorCode;
    /**
     * Serialized under the key ErrorDescription. For ERROR_USER_NO_ACCESS it still holds the raw
     * %s until a copy is made through buildArgs.
     */
    private String ErrorDescription;

    /**
     * Private, so instances come only from ERROR, SUCCESS and the two copying methods. A fresh
     * instance always starts with mAdditionalErrorInfo null.
     */
    private HttpResponse(int code, String description) {
        this.ErrorCode = code;
        this.ErrorDescription = description;
    }

    /**
     * Called only from the static field initializers that build the shared error instances.
     */
    private static HttpResponse ERROR(int code, String description) {
        return new HttpResponse(code, description);
    }
    /**
     * Serializes a throwaway instance immediately, so the constant stores a String rather than an
     * HttpResponse. A new Gson is made on each call, which happens once per constant during class
     * initialization.
     */
    private static String SUCCESS(int code, String description) {
        return new Gson().toJson(new HttpResponse(code, description));
    }
    /**
     * Returns the description as is; the code argument is ignored, so the result has no code and
     * no JSON wrapping.
     */
    private static String SUCCESS_NO_CODE(int code, String description) {
        return description;
    }

    /**
     * Private and called only on freshly made copies, which is what keeps the shared constants
     * unchanged.
     */
    private void setAdditionalErrorInfo(String additionalErrorInfo) {
        mAdditionalErrorInfo = additionalErrorInfo;
    }
    /**
     * Returns a copy whose additional info is the exception message, so the call can be
     * chained. A null exception throws NullPointerException here.
     */
    public HttpResponse addAdditionalErrorInfo(BackendException e) {
        // Copies first so the shared constant seen by all requests keeps its null additional info.
        // Any info already on this instance is replaced, while a description already formatted by
        // buildArgs is kept. Example: ERROR_NO_TRACK_FOUND with a message "x" gives code 10, the
        // same text, and additional info "x".
        HttpResponse copy = new HttpResponse(ErrorCode, ErrorDescription);
        copy.setAdditionalErrorInfo(e.getMessage());
        return copy;
    }

    /**
     * Returns a copy whose description is the formatted result. For ERROR_USER_NO_ACCESS,
     * buildArgs("abc") makes the second line read "Your wrong access token is: abc.". Fewer args
     * than placeholders makes String.format throw; extra args are ignored.
     */
    public HttpResponse buildArgs(Object... args) {
        // Formats from this instance's current description. Calling buildArgs on an already
        // formatted copy therefore formats that text again rather than the constant's original.
        HttpResponse copy = new HttpResponse(ErrorCode, String.format(ErrorDescription, args));
        // Carries the additional info over, so both call orders end with the formatted text and
        // the exception message. That is, addAdditionalErrorInfo(e).buildArgs(token) and
        // buildArgs(token).addAdditionalErrorInfo(e) give the same result.
        copy.setAdditionalErrorInfo(mAdditionalErrorInfo);
        return copy;
    }

    public String getAdditionalErrorInfo() {
        // mAdditionalErrorInfo is null on the shared constants and on copies that never received
        // info, so coalesce is given StringUtils.EMPTY_STRING as the alternative value.
        return StringUtils.coalesce(mAdditionalErrorInfo, StringUtils.EMPTY_STRING);
    }

    public int getErrorCode() {
        return ErrorCode;
    }

    public String getErrorDescription() {
        // Returns the stored text, not a formatted one. For ERROR_USER_NO_ACCESS this still
        // contains the literal %s unless the instance came from buildArgs.
        return ErrorDescription;
    }

    public String toJson() {
        // Gson reads the fields directly, not the getters, so a null additional info is left out
        // of the JSON instead of passing through getAdditionalErrorInfo's coalesce. Example:
        // ERROR_NO_TRACK_FOUND.toJson() gives an object with ErrorCode 10 and ErrorDescription
        // "Track with provided id not found." and no mAdditionalErrorInfo key.
        return new Gson().toJson(this);
    }
}
