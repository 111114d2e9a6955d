package valnovex.phototracker.utils;

import com.mikepenz.materialdrawer.Drawer;

/**
 * Hook run on the start screen's drawer right after it is built. This build has nothing to adjust
 * there, so it leaves the drawer as built.
 */
public class MenuErrorLogFixer {

    public static void fix(Drawer drawer) {
    }
}
