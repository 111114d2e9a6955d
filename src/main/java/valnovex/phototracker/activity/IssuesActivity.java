/*
 * Screen whose content is a new IssuesFragment, opened by the explicit intent that newIntent
 * builds from any Context.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.IssuesFragment;

/**
 * Hosts the troubleshooting assistant, IssuesFragment. The intent carries no extras.
 */
public class IssuesActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context packageContext) {
        return new Intent(packageContext, IssuesActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return IssuesFragment.newInstance();
    }

}
