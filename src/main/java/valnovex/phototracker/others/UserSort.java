/*
 * Orders users by the time of the last message exchanged with the current user, newest first. sort
 * pairs each user with a timestamp read from the message database, sorts those pairs with the
 * nested comparator, then copies the users out into a new list. The caller's list is never
 * reordered.
 */
package valnovex.phototracker.others;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.messages.MessageDbHelper;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.Utils;

public class UserSort {
    private User mUser;
    private long mLastMessageTimeStamp;

    public UserSort(User user, long lastMessageTimeStamp) {
        mUser = user;
        mLastMessageTimeStamp = lastMessageTimeStamp;
    }

    public User getUser() {
        return mUser;
    }

    public long getLastMessageTimeStamp() {
        return mLastMessageTimeStamp;
    }

    /**
     * Returns an empty list when users or the current user is null; otherwise a new list holding
     * the same users in timestamp order.
     */
    public static List<User> sort(List<User> users, Context context) {
        List<User> result = new ArrayList<User>();
        User currentUser = CurrentUser.get(context).getCurrentUser();
        List<UserSort> userSortList = new ArrayList<UserSort>();
        if (Utils.isNull(users))
            return result;
        if (Utils.isNull(currentUser))
            return result;
        if (Utils.isNull(context))
            return result;

        // Makes one message database lookup per user, keyed by the current user's UUID and that
        // user's UUID.
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            UserSort userSort = new UserSort(user,
                    MessageDbHelper.get(context).getLastMessageTimeStamp(currentUser.getUUID(), user.getUUID(), 0L));
            userSortList.add(userSort);
        }

        // Collections.sort is stable, so users with equal timestamps keep their input order.
        Collections.sort(userSortList, new UserSort.UserWithOptionsComparator());

        for (UserSort userSort : userSortList) {
            result.add(userSort.getUser());
        }

        return result;
    }

    /**
     * Sorts descending by swapping the arguments to Long.compare. Example: timestamps 100 and 200
     * give Long.compare(200, 100), a positive value, so 200 sorts first.
     */
    public static class UserWithOptionsComparator implements Comparator<UserSort> {
        // descending order
        private int compare(long x, long y) {
            return Long.compare(y, x);
        }

        @Override
        public int compare(UserSort userWithOptions1, UserSort userWithOptions2) {
            int result = 0;
            // first order by last message time
            result = compare(userWithOptions1.getLastMessageTimeStamp(), userWithOptions2.getLastMessageTimeStamp());
            if (result == 0)
                result = compare(userWithOptions1.getLastMessageTimeStamp(), userWithOptions2.getLastMessageTimeStamp());
            return result;
        }
    }

}
