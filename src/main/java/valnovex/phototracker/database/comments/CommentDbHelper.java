/*
 * Stores track comments and rebuilds their reply threads. Reads go through the overridden query,
 * which left-joins Users to add the author's name and full_name columns, so inherited lookups such
 * as getObjectById also get them. getCommentsWithWhereClause collects the rows and then passes
 * each author to UserDbHelper.readAdditionalInfo. Thread order comes from reorderChildComments,
 * which lists each comment right after its parent and sets its level to its nesting depth.
 */
package valnovex.phototracker.database.comments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.DbSchemaHelper;
import valnovex.phototracker.database.base.BaseCursorWrapper;
import valnovex.phototracker.database.base.BaseDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.gson.AppGson;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.Translation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class CommentDbHelper extends BaseDbHelper {
    @SuppressWarnings("unused")
    private static final String TAG = "CommentDbHelper";
    private static CommentDbHelper userDbHelper;
    private Context mContext;

    /**
     * Same single-instance pattern as the other helpers: the first Context passed is the one kept.
     */
    public static CommentDbHelper get(Context context) {
        if (userDbHelper == null) {
            userDbHelper = new CommentDbHelper(context);
        }
        return userDbHelper;
    }

    private CommentDbHelper(Context context) {
        super("Comments", context);
        mContext = context;
    }

    public void delete(TrackComment trackComment) {
        String[] whereArgs = new String[]{
                trackComment.getUUID().toString()
        };
        SQLiteDatabase sqlDatabase = DbSchemaHelper.get(mContext).getOperationDatabase();
        sqlDatabase.delete("Comments",
                "uuid =?",
                whereArgs);
    }

    /**
     * Returns the comment at level 0, followed by its active descendants from level 1 in thread
     * order, or null if it is missing or inactive. Descendants come from the active comments of
     * trackUUID, so that must be the comment's own track.
     */
    public List<TrackComment> getActiveCommentWithChildsById(UUID trackUUID, UUID commentUUID) {
        List<TrackComment> trackComments = getCommentsWithWhereClause(
                "Comments.uuid=?"
                        + " AND (" +
                        "Comments.active=" + DbSchema.ACTIVE
                        + " OR " +
                        "Comments.active is null )",
                new String[]{commentUUID.toString()});
        if (Utils.isNull(trackComments) || (trackComments.size() == 0))
            return null;
        TrackComment trackComment = trackComments.get(0);
        trackComment.setLevel(    0L);
        List<TrackComment> commentsReordered = ListUtils.createObjectList(new TrackComment[] { trackComment });
        return ListUtils.concat(commentsReordered, getChildComments(trackUUID, trackComment));
    }

    /**
     * A null active column counts as active. Only comments that reach a root through active
     * parents are returned, since reorderChildComments starts from parentless rows; a reply to an
     * inactive comment is therefore dropped.
     */
    public List<TrackComment> getActiveComments(UUID trackUUID) {
        return reorderChildComments(null,
                getCommentsWithWhereClause(
                        "track_uuid=?"
                                + " AND (" +
                                "Comments.active=" + DbSchema.ACTIVE
                                + " OR " +
                                "Comments.active is null )",
                        new String[]{trackUUID.toString()}),
                0L);
    }

    /**
     * Keeps roots (level 0) whose photo name is non-blank and equal to photoName, so a null
     * photoName matches nothing.
     */
    public List<TrackComment> getActiveCommentsTopLevel(UUID trackUUID, String photoName) {
        List<TrackComment> trackComments = getActiveComments(trackUUID);
        List<TrackComment> activeTopLevelComments = new ArrayList<TrackComment>();
        for (TrackComment trackComment : trackComments) {
            if ((trackComment.getLevel() == 0) &&
                    (!StringUtils.isNullOrBlank(trackComment.getPhotoName())) &&
                    (trackComment.getPhotoName().equals(photoName))
                    )
                activeTopLevelComments.add(trackComment);
        }
        return activeTopLevelComments;
    }

    /**
     * Starts levels at 1 because the parent itself sits at level 0; each call reloads all active
     * comments of the track.
     */
    public List<TrackComment> getChildComments(UUID trackUUID, TrackComment parentTrackComment) {
        List<TrackComment> allActiveComments = getActiveComments(trackUUID);
        return reorderChildComments(parentTrackComment, allActiveComments, 1L);
    }

    /**
     * Depth-first walk: for each comment in source whose parent is parentComment (or that has no
     * parent when parentComment is null), it sets the level to lastLevel, appends the comment and
     * recurses for its children one level deeper. Example with lastLevel 0 and source [B child of
     * A, A root, C child of A]: A gets 0, then B and C get 1, giving [A, B, C]. Sibling order
     * follows source order, and every call scans the whole source.
     */
    public List<TrackComment> reorderChildComments(TrackComment parentComment, List<TrackComment> source, long lastLevel) {
        List<TrackComment> outComments = new ArrayList<TrackComment>();
        for (TrackComment trackComment : source) {
            // Reset for each comment so the increment below affects only this comment's children.
            long currentLevel = lastLevel;
            if (
                    (Utils.isNull(parentComment) && Utils.isNull(trackComment.getParentCommentUUID())) ||
                            (!Utils.isNull(parentComment) && parentComment.getUUID().equals(trackComment.getParentCommentUUID()))
                    ) {
                trackComment.setLevel(currentLevel);
                outComments.add(trackComment);

                outComments.addAll(reorderChildComments(trackComment, source, ++currentLevel));
            }
        }
        return outComments;
    }

    /**
     * Goes through the joined query using getIDWhereClause; returns null for a null id or when no
     * row matches.
     */
    public TrackComment getCommentById(UUID commentUUID) {
        if (Utils.isNull(commentUUID))
            return null;
        return (TrackComment) getObjectById(commentUUID.toString());
    }

    public List<TrackComment> getComments() {
        return getCommentsWithWhereClause(null, null);
    }

    /**
     * Returns all comments of the track, active or not, in thread order; rows whose parent is
     * absent from the track are dropped.
     */
    public List<TrackComment> getComments(UUID trackId) {
        List<TrackComment> comments = getCommentsWithWhereClause(
                "track_uuid=?",
                new String[]{trackId.toString()});
        comments = reorderChildComments(null, comments, 0L);
        return comments;
    }

    /**
     * A null whereClause reads every comment. If reading a row fails, the error is logged at debug
     * level and the rows read so far are returned.
     */
    public List<TrackComment> getCommentsWithWhereClause(String whereClause, String[] whereArgs) {
        List<TrackComment> trackComments = new ArrayList<>();
        CommentCursorWrapper cursor = query(whereClause, whereArgs);
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TrackComment trackComment = (TrackComment) cursor.getObject();
                trackComments.add(trackComment);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            Log.d(TAG, "getLikesWithWhereClause: " + ex.toString());
        } finally {
            cursor.close();
        }
        // Add additional info
        for (TrackComment trackComment : trackComments) {
            UserDbHelper.get(mContext).readAdditionalInfo(trackComment.getUser());
        }
        return trackComments;

    }

    /**
     * Parent UUID and time stamp may be null and are stored as NULL; the time stamp is saved as
     * epoch milliseconds and the translation as Gson JSON. The comment UUID, track UUID, user and
     * user UUID must all be non-null, or this throws.
     */
    protected ContentValues getContentValues(final Object object) {
        TrackComment trackComment = (TrackComment) object;
        ContentValues values = new ContentValues();
        values.put("uuid", trackComment.getUUID().toString());
        values.put("track_uuid", trackComment.getTrackUUID().toString());
        values.put("user_uuid", trackComment.getUser().getUUID().toString());
        values.put("parent_comment_uuid", Utils.isNull(trackComment.getParentCommentUUID()) ? null : trackComment.getParentCommentUUID().toString());
        values.put("comment", trackComment.getComment());
        values.put("comment_translated", AppGson.get().getGson().toJson(trackComment.getCommentTranslated(), Translation.class));
        values.put("time_stamp", Utils.isNull(trackComment.getTimeStamp()) ? null : trackComment.getTimeStamp().getTime());
        values.put("time_zone", trackComment.getTimeZone());
        values.put("photo_name", trackComment.getPhotoName());
        values.put("server_time_stamp", trackComment.getServerTimeStamp());
        values.put("active", trackComment.getActive());
        values.put("latitude", trackComment.getLatitude());
        values.put("longitude", trackComment.getLongitude());
        values.put("sync", trackComment.getSync());
        return values;
    }

    protected String[] getID(final Object object) {
        TrackComment trackComment = (TrackComment) object;
        return new String[]{trackComment.getUUID().toString()};
    }

    /**
     * Returns null when CurrentUser has no current user. Otherwise it returns unsynced comments
     * written by that user or with no user; the single argument binds the ? in the user clause.
     */
    public List<TrackComment> getNotSyncTrackComments() {
        User user = CurrentUser.get(mContext).getCurrentUser();
        if (Utils.isNull(user))
            return null;
        String whereClause = getUserWhereClause() + " AND " + getNotSynWhereClause();
        return getCommentsWithWhereClause(whereClause, new String[]{user.getUUID().toString()});
    }

    private String getUserWhereClause() {
        return "(" +
                "user_uuid is null " +
                " OR " +
                "user_uuid= ? )";
    }

    private String getNotSynWhereClause() {
        return "(" +
                "sync is null " +
                " OR " +
                "sync= " + DbSchema.NOT_SYNC + ")";
    }

    /**
     * Qualified with the table name because the joined query also has Users.uuid, which would make
     * a bare uuid ambiguous.
     */
    protected String getIDWhereClause() {
        return "Comments.uuid=?";
    }

    /**
     * Overrides the base query with a raw left join, so comments without a matching user still
     * come back, with null name and full_name. The where clause is appended as given, so its
     * column names must not be ambiguous across the two tables.
     */
    protected CommentCursorWrapper query(String whereClause, String[] whereArgs) {
        String query = "select "
                + "Comments.*" + ", "
                + "name" + ", "
                + "full_name"
                +
                " from " + "Comments" + " left join " + "Users" +
                " on " + "Comments.user_uuid" + " = " +
                "Users.uuid"
                + (StringUtils.isNullOrBlank(whereClause) ? "" : " where " + whereClause);
        SQLiteDatabase sqLiteDatabase = DbSchemaHelper.get(mContext).getOperationDatabase();
        Cursor trackCursor = sqLiteDatabase.rawQuery(query, whereArgs);
        return new CommentCursorWrapper(trackCursor);
    }

    protected BaseCursorWrapper newInstance(Cursor cursor) {
        return new CommentCursorWrapper(cursor);
    }

    /**
     * Writes the whole row keyed by uuid, stamping the current time first when asked so that the
     * new stamp is saved.
     */
    private void updateDb(TrackComment trackComment, boolean withTimeStamp) {
        if (Utils.isNull(trackComment))
            return;
        if (withTimeStamp)
            trackComment.setTimeStamp(Calendar.getInstance().getTime());
        String[] whereArgs = new String[]{trackComment.getUUID().toString()};
        ContentValues values = getContentValues(trackComment);
        SQLiteDatabase sqLiteDatabase = DbSchemaHelper.get(mContext).getOperationDatabase();
        sqLiteDatabase.update("Comments", values,
                "uuid =?",
                whereArgs);
    }

    public void insert(final TrackComment trackComment) {
        ContentValues values = getContentValues(trackComment);
        SQLiteDatabase sqlDatabase = DbSchemaHelper.get(mContext).getOperationDatabase();
        sqlDatabase.insert("Comments", null, values);
    }
    /**
     * Marks the comment synced and refreshes its time stamp before saving.
     */
    public void updateSynced(TrackComment trackComment) {
        if (Utils.isNull(trackComment))
            return;
        trackComment.setSync(DbSchema.SYNC);
        updateDb(trackComment, true);
    }

    /**
     * Saves the comment without changing its time stamp or sync flag.
     */
    public void updateSilent(TrackComment trackComment) {
        if (Utils.isNull(trackComment))
            return;
            updateDb(trackComment, false);
    }


}
