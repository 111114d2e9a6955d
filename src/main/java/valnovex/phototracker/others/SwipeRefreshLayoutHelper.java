/*
 * Gives a SwipeRefreshLayout the app's three progress colours.
 */
package valnovex.phototracker.others;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.Utils;

/**
 * The app's look of pull-to-refresh.
 */
public class SwipeRefreshLayoutHelper {

    public static void init(SwipeRefreshLayout swipeRefreshLayout) {
        // A null layout is ignored.
        if (Utils.isNull(swipeRefreshLayout)) {
            return;
        }
        // The spinner cycles through these colours in the order given.
        swipeRefreshLayout.setColorSchemeResources(R.color.route_color, R.color.my_other_friend_track_color,
                R.color.my_other_track_color);
    }
}
