/*
 * Checks POIUtils.isCurrentUserCanEditPOI on three POIs: one with no owner, one owned by the
 * test's user and one owned by a random UUID. It checks them first with nobody signed in and then
 * with that user saved in CurrentUser. Unowned POIs count as editable in both states, while an
 * owned one is editable only by its signed-in owner.
 */
package valnovex.phototracker.places;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.User;
import valnovex.phototracker.utils.POIUtils;

/** Who may edit (and remove) a POI from its map bubble. */
@RunWith(RobolectricTestRunner.class)
public class POIUtilsTest {

    @Test
    public void onlyTheOwnerMayEditAPOIAndAnUnownedOneIsEveryonesOwn() {
        Context context = RuntimeEnvironment.getApplication();
        User me = new User(UUID.randomUUID());
        me.setAccessToken(UUID.randomUUID());
        POI unowned = new POI();
        POI mine = new POI();
        mine.setUserUUID(me.getUUID());
        POI someoneElses = new POI();
        someoneElses.setUserUUID(UUID.randomUUID());

        // Logging off first makes the first checks independent of any user an earlier test left in
        // CurrentUser; with nobody signed in, even the user's own POI is refused.
        CurrentUser.get(context).logOffUser();
        assertTrue(POIUtils.isCurrentUserCanEditPOI(unowned, context));
        assertFalse(POIUtils.isCurrentUserCanEditPOI(mine, context));

        CurrentUser.get(context).saveCurrentUser(me);
        assertTrue(POIUtils.isCurrentUserCanEditPOI(mine, context));
        assertTrue(POIUtils.isCurrentUserCanEditPOI(unowned, context));
        assertFalse(POIUtils.isCurrentUserCanEditPOI(someoneElses, context));
        // A null POI is refused even while a user is signed in.
        assertFalse(POIUtils.isCurrentUserCanEditPOI(null, context));
        // Signing off again keeps the saved user from reaching later tests that go through
        // CurrentUser.
        CurrentUser.get(context).logOffUser();
    }
}
