/*
 * Hosts BackupManagerFragment in the single-fragment container; newIntent builds a plain launch
 * intent with no extras.
 */
package valnovex.phototracker.activity;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import valnovex.phototracker.fragment.BackupManagerFragment;

public class BackupManagerActivity extends SingleFragmentActivity {

    public static Intent newIntent(Context context ) {
        return new Intent(context, BackupManagerActivity.class);
    }

    @Override
    protected Fragment createFragment() {
        return BackupManagerFragment.newInstance();
    }

}
