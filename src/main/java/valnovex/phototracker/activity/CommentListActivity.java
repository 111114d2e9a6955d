/*
 * Opens the comment list for a track, photo or comment thread by packing up to three extras into
 * an intent and unpacking them into CommentListFragment. Each newIntent overload calls the shorter
 * one and adds one extra, so a longer intent always carries the shorter ones' extras too.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import valnovex.phototracker.fragment.CommentListFragment;

/**
 * Comments of a track, of one of its photos ("COMMENT_LOCATION" for map points), or the thread of
 * one comment (CommentListFragment).
 */
public class CommentListActivity extends SingleFragmentActivity {

    private static final String EXTRA_TRACK_UUID = "CommentListActivity.track_uuid";
    private static final String EXTRA_PHOTO_NAME = "CommentListActivity.photo_name";
    private static final String EXTRA_TRACK_COMMENT_UUID = "CommentListActivity.track_comment_uuid";

    public static Intent newIntent(UUID trackUUID, Context packageContext) {
        Intent intent = new Intent(packageContext, CommentListActivity.class);
        intent.putExtra(EXTRA_TRACK_UUID, trackUUID);
        return intent;
    }

    public static Intent newIntent(UUID trackUUID, String photoName, Context packageContext) {
        Intent intent = newIntent(trackUUID, packageContext);
        intent.putExtra(EXTRA_PHOTO_NAME, photoName);
        return intent;
    }

    public static Intent newIntent(UUID trackUUID, String photoName, UUID trackCommentUUID, Context packageContext) {
        Intent intent = newIntent(trackUUID, photoName, packageContext);
        intent.putExtra(EXTRA_TRACK_COMMENT_UUID, trackCommentUUID);
        return intent;
    }

    @Override
    protected Fragment createFragment() {
        // Extras the chosen overload did not set come back null, so the one-argument intent gives
        // the fragment a null photo name and comment UUID.
        UUID trackUUID = (UUID) getIntent().getSerializableExtra(EXTRA_TRACK_UUID);
        UUID trackCommentUUID = (UUID) getIntent().getSerializableExtra(EXTRA_TRACK_COMMENT_UUID);
        String photoName = getIntent().getStringExtra(EXTRA_PHOTO_NAME);
        // Argument order here is track, comment, photo, unlike the intent overloads, which take
        // the photo name before the comment UUID.
        return CommentListFragment.newInstance(trackUUID, trackCommentUUID, photoName);
    }
}
