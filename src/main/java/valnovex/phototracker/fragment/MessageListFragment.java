/*
 * Shows one conversation as a bottom-anchored list built from MessageDbHelper rows and lets the
 * user write to the other side. Every update takes the same path: runSyncRefresh downloads only
 * private messages for mUserUUID, and on completion reloadListHolder re-reads the database, marks
 * received messages read and rebinds the adapter. A send through MessageTask clears the input and
 * triggers that refresh rather than adding the message itself. Without the arguments set by
 * newInstance, mode and user stay null and the list shows nothing.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.backend.MessageTask;
import valnovex.phototracker.backend.SyncDownloadTask;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.database.users.UserDbHelper;
import valnovex.phototracker.model.Message;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.model.User;
import valnovex.phototracker.notification.NotificationHelper;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.others.OnTaskMessagesFinished;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.MessageUtils;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

/**
 * The conversation of the current user with one user. Messages are read from the local database;
 * sending goes through MessageTask and the sent message arrives with the next download of private
 * messages. SERVICE_DESK mode sends questions to the developer's service desk.
 */
public class MessageListFragment extends BaseFragment {

    public enum Modes {
        REGULAR, SERVICE_DESK
    }

    private static final String EXTRA_MODE = "MessageListFragment.mode";
    private static final String EXTRA_USER_UUID = "MessageListFragment.user_uuid";
    private static final String EXTRA_NOTIFICATION_UUID = "MessageListFragment.notification_uuid";

    /**
     * Null when the fragment has no arguments. Then getServiceDesk falls back to REGULAR_MESSAGE
     * and the title uses the user's name.
     */
    private Modes mMode;
    /**
     * The other user's UUID serves both to find their local row and as the filter for downloads
     * and database queries.
     */
    private UUID mUserUUID;

    private SwipeRefreshLayout swipe_refresh_layout;
    private RecyclerView message_recycler_view;
    private EditText message_text;
    private MessageListAdapter mAdapter;

    public static MessageListFragment newInstance(Modes mode, UUID userUUID, UUID notificationUUID) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_MODE, mode);
        args.putSerializable(EXTRA_USER_UUID, userUUID);
        args.putSerializable(EXTRA_NOTIFICATION_UUID, notificationUUID);
        MessageListFragment fragment = new MessageListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mode and user stay null and no notification is cleared.
        if (Utils.isNull(getArguments())) {
            return;
        }
        mMode = (Modes) getArguments().getSerializable(EXTRA_MODE);
        mUserUUID = (UUID) getArguments().getSerializable(EXTRA_USER_UUID);
        // Opening the conversation from a notification marks that notification read.
        NotificationHelper.clearNotification((UUID) getArguments().getSerializable(EXTRA_NOTIFICATION_UUID), getContext());
    }

    /**
     * The other side of the conversation. Without a local row (the service desk) a bare user with
     * the UUID stands for it.
     */
    private User getContragentUser() {
        User user = UserDbHelper.get(getContext()).getUserById(mUserUUID);
        return Utils.isNull(user) ? new User(mUserUUID) : user;
    }

    private Integer getServiceDesk() {
        // Maps the mode to the schema's message-kind value that MessageTask sends. Any mode other
        // than SERVICE_DESK, null included, counts as regular.
        return mMode == Modes.SERVICE_DESK ? DbSchema.SERVICE_DESK_MESSAGE : DbSchema.REGULAR_MESSAGE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_message_list, container, false);
        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        TextView title_text_view = (TextView) v.findViewById(R.id.title_text_view);
        User contragentUser = getContragentUser();
        // In service-desk mode the title is a fixed string. Otherwise it is the user's full name,
        // falling back to the plain name.
        title_text_view.setText(mMode == Modes.SERVICE_DESK ? getString(R.string.menu_ask_questions)
                : StringUtils.coalesce(contragentUser.getFullName(), contragentUser.getName()));

        ImageButton refresh_button = (ImageButton) v.findViewById(R.id.refresh_button);
        refresh_button.setOnClickListener(view -> {
            // Only a swipe gesture makes SwipeRefreshLayout show its indicator, so the button
            // turns it on itself. runSyncRefresh's completion turns it off.
            setRefreshingOnUiThread(swipe_refresh_layout, true);
            runSyncRefresh();
        });

        swipe_refresh_layout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this::runSyncRefresh);

        message_recycler_view = (RecyclerView) v.findViewById(R.id.message_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // stackFromEnd pins the rows to the bottom, so a short conversation sits just above the
        // input.
        layoutManager.setStackFromEnd(true);
        message_recycler_view.setLayoutManager(layoutManager);

        message_text = (EditText) v.findViewById(R.id.message_text);
        ImageButton send_button = (ImageButton) v.findViewById(R.id.send_button);
        send_button.setOnClickListener(view -> sendMessage());

        // Local rows are shown first so the screen fills at once; the download that follows brings
        // newer messages and reloads. Both need message_recycler_view, which is why they run after
        // the view lookups.
        reloadListHolder();
        runSyncRefresh();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a signed-in user there is no conversation: the screen closes.
        if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser())) {
            setActivityResultOKAndClose();
        }
    }

    private void sendMessage() {
        final String text = message_text.getText().toString();
        // Blank input sends nothing and leaves the field as it is.
        if (StringUtils.isNullOrBlank(text)) {
            return;
        }
        // The progress spinner needs an activity, so sending waits until getAvailableActivity
        // supplies one.
        getAvailableActivity(activity -> {
            final SpinnerProgress spinnerProgress = SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message, activity);
            new MessageTask(getContragentUser(), text, getServiceDesk(), getContext(), new OnTaskMessagesFinished() {
                @Override
                public void onTaskCompleted(List<Message> messages) {
                    SpinnerProgress.stopSpinner(spinnerProgress);
                    // The text is cleared only on success, so a failed send keeps it for another
                    // try. The sent message appears only once runSyncRefresh has downloaded it.
                    message_text.setText(StringUtils.EMPTY_STRING);
                    runSyncRefresh();
                }

                @Override
                public void onTaskFailed(String errorMessage) {
                    SpinnerProgress.stopSpinner(spinnerProgress);
                    // The reply can arrive after the fragment has left its activity. Without a
                    // context no dialog is shown.
                    if (Utils.isNull(getContext())) {
                        return;
                    }
                    MessageUtils.showMessageBox(getString(R.string.app_error_title), errorMessage, R.mipmap.ic_error, getContext());
                }
            }).executeAsync();
        });
    }

    /**
     * Downloads the private messages of this conversation, then redraws it from the database.
     */
    private void runSyncRefresh() {
        // Only onTaskCompleted redraws the list and stops the refresh indicator; the other
        // callbacks are left empty.
        new SyncDownloadTask(SyncDownloadTask.DownloadTypes.ONLY_PRIVATE_MESSAGES, mUserUUID, null, getContext(), new OnTaskFinished() {
            @Override
            public void onTaskCompleted(UploadTrackPhotoSupport uploadTrackPhotoSupport) {
                reloadListHolder();
                setRefreshingOnUiThread(swipe_refresh_layout, false);
            }

            @Override
            public void onTaskFailed(String errorMessage) {}

            @Override
            public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {}

            @Override
            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {}

            @Override
            public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {}
        }).executeAsync();
    }

    /**
     * Shows the active messages between both users, oldest first, and marks the received new ones
     * read. Reading any changes the counters of the calling list, so the result is OK.
     */
    private void reloadListHolder() {
        User currentUser = CurrentUser.get(getContext()).getCurrentUser();
        // A signed-in user, a partner UUID and a created view are all needed. Any null skips the
        // reload, for example when this is called before onCreateView.
        if (Utils.isNullVarArgs(currentUser, mUserUUID, message_recycler_view)) {
            return;
        }
        List<Message> messages = MessageDbHelper.get(getContext()).getActiveMessages(currentUser.getUUID(), mUserUUID);
        for (Message message : messages) {
            // Only messages addressed to the current user are marked. The user's own unread sends
            // stay NEW, since that flag concerns the recipient.
            if (Utils.isEquals(message.getNew(), DbSchema.NEW) && currentUser.getUUID().equals(message.getToUser().getUUID())) {
                message.setNew(DbSchema.NOT_NEW);
                // Writes the read flag back, so later reloads do not mark the same message again.
                MessageDbHelper.get(getContext()).updateSilent(message);
                // Runs once per marked message, but repeated calls set the same OK result.
                setActivityResultOK();
            }
        }

        // The adapter is created once and afterwards only receives the new list.
        // notifyDataSetChanged redraws every row because the list is replaced wholesale.
        if (Utils.isNull(mAdapter)) {
            mAdapter = new MessageListAdapter(messages);
            message_recycler_view.setAdapter(mAdapter);
        } else {
            mAdapter.setMessages(messages);
            mAdapter.notifyDataSetChanged();
        }
        // The last row is the newest because the list runs oldest first. An empty list has no
        // position to scroll to.
        if (mAdapter.getItemCount() > 0) {
            message_recycler_view.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    /**
     * An inner class, so binding can reach the fragment's context to find the current user.
     */
    private class MessageListHolder extends RecyclerView.ViewHolder {
        private final LinearLayout list_item_message_frame;
        private final TextView list_item_username_text_view;
        private final TextView list_item_message_text_view;
        private final TextView list_item_timestamp_text_view;

        MessageListHolder(View view) {
            super(view);
            list_item_message_frame = (LinearLayout) view.findViewById(R.id.list_item_message_frame);
            list_item_username_text_view = (TextView) view.findViewById(R.id.list_item_username_text_view);
            list_item_message_text_view = (TextView) view.findViewById(R.id.list_item_message_text_view);
            list_item_timestamp_text_view = (TextView) view.findViewById(R.id.list_item_timestamp_text_view);
        }

        /**
         * The current user's own messages lean right, the other side's left.
         */
        void bindMessage(Message message) {
            User currentUser = CurrentUser.get(getContext()).getCurrentUser();
            // With no current user, every message counts as the other side's and leans left.
            boolean isOwn = !Utils.isNull(currentUser) && currentUser.getUUID().equals(message.getFromUser().getUUID());
            list_item_message_frame.setGravity(isOwn ? Gravity.END : Gravity.START);
            list_item_username_text_view.setText(message.getFromUser().getNameCoalesce());
            list_item_message_text_view.setText(message.getMessage());
            // Joins the formatted date and short time with a space; only the time call receives
            // the message's time zone.
            list_item_timestamp_text_view.setText(String.format("%s %s", DateUtils.getDateFormatted(message.getTimeStamp()),
                    DateUtils.getShortTimeFormatted(message.getTimeStamp(), message.getTimeZone())));
        }
    }

    private class MessageListAdapter extends RecyclerView.Adapter<MessageListHolder> {
        private List<Message> mMessages;

        MessageListAdapter(List<Message> messages) {
            mMessages = messages;
        }

        /**
         * Only swaps the list; the caller must then call notifyDataSetChanged, as reloadListHolder
         * does.
         */
        void setMessages(List<Message> messages) {
            mMessages = messages;
        }

        @Override
        public MessageListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_message, parent, false);
            return new MessageListHolder(view);
        }

        @Override
        public void onBindViewHolder(MessageListHolder holder, int position) {
            holder.bindMessage(mMessages.get(position));
        }

        @Override
        public int getItemCount() {
            return ListUtils.size(mMessages);
        }
    }
}
