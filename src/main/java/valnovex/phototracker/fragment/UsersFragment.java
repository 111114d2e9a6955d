/*
 * Hosts a three-page ViewPager2 of UsersListFragment pages (friends, friend requests, all users)
 * under a toolbar with search, sort and refresh actions. The selected tab index comes in through
 * the arguments bundle. Each page selection writes it back into that same bundle, and selectTab
 * reapplies it from there. Filter text and sort mode are stored in Settings, and after each change
 * the adapter is asked to refresh whichever list page is currently shown. The pager and adapter
 * are built only once getAvailableActivity delivers the activity, so every adapter-dependent call
 * first checks that mPagerAdapter exists.
 */
package valnovex.phototracker.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;
import java.util.UUID;

import valnovex.phototracker.R;
import valnovex.phototracker.Settings;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class UsersFragment extends BaseFragment {

    /**
     * These indices are used as ViewPager2 positions, as tab indices and as slots in the adapter's
     * fragment list. TABS_COUNT sizes that list and so sets the page count.
     */
    public static final int FRIENDS_TAB = 0;
    public static final int FRIEND_REQUESTS_TAB = 1;
    public static final int ALL_USERS_TAB = 2;
    public static final int TABS_COUNT = 3;

    /**
     * Both keys are written by newInstance. The tab key is also rewritten by saveSelectedTab
     * whenever the user changes page.
     */
    private static final String EXTRA_NOTIFICATION_UUID = "UsersFragment.Notification.UUID";
    private static final String EXTRA_SELECT_TAB = "UsersFragment.SelectTab";

    private UUID mNotificationUUID;
    /**
     * Boxed so that a missing or null argument can be detected; readSelectedTab then falls back to
     * FRIENDS_TAB.
     */
    private Integer mSelectTab = FRIENDS_TAB;

    private TabLayout tab_layout;
    private ViewPagerAdapter mPagerAdapter;
    private ViewPager2 mViewPager;
    private SearchView mSearchView;
    private Toolbar top_toolbar;
    private TextView title_text_view;

    private MenuItem action_sort_mode;
    private MenuItem action_refresh;

    public UsersFragment() {
    }

    /**
     * The stored filter is cleared before updateUI so that the forced refresh issued there runs
     * with an empty filter. The view is then collapsed and the title, hidden when search opened,
     * is shown again.
     */
    private void exitSearchView() {
        Settings.get(getContext()).setUsersFilterText(StringUtils.EMPTY_STRING);
        updateUI();
        mSearchView.onActionViewCollapsed();
        setVisibilityTitleUI(View.VISIBLE);
    }

    /**
     * No-op until the adapter has been created in the activity callback of onCreateView.
     */
    private void forceCurrentRefresh() {
        if( !Utils.isNull(mPagerAdapter) ){
            mPagerAdapter.forceCurrentRefresh();
        }
    }

    private void forceCurrentRunSyncRefresh() {
        if( !Utils.isNull(mPagerAdapter) ){
            mPagerAdapter.forceCurrentRunSyncRefresh();
        }
    }

    /**
     * Returns the string resource used in the sort-mode toast; any mode not listed falls back to
     * the descending-timestamp title.
     */
    private int getSortModeTitle(Settings.SortModes mode){
        switch (mode)
        {
            case SORT_TIMESTAMP_DESC:
                return R.string.sort_timestamp_desc;
            case SORT_TIMESTAMP:
                return R.string.sort_timestamp;
            case SORT_USER_NAME_DESC:
                return R.string.sort_title_desc;
            case SORT_USER_NAME:
                return R.string.sort_title;
            default:
                return R.string.sort_timestamp_desc;
        }
    }

    /**
     * Both values travel as Serializable; a null selectTab later becomes FRIENDS_TAB in
     * readSelectedTab.
     */
    public static UsersFragment newInstance(UUID notificationUUID, Integer selectTab) {
        Bundle args = new Bundle();

        args.putSerializable(EXTRA_NOTIFICATION_UUID, notificationUUID);
        args.putSerializable(EXTRA_SELECT_TAB, selectTab);

        UsersFragment fragment = new UsersFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * With no arguments, mNotificationUUID stays null, and that value is what createFragment
     * passes to every list page.
     */
    private void readNotificationId(){
        if ( Utils.isNull(getArguments()) )
            return;
        mNotificationUUID = (UUID) getArguments().getSerializable(EXTRA_NOTIFICATION_UUID);
    }

    /**
     * The argument value overrides the field whenever arguments exist. An absent key or a stored
     * null yields null, which resets the tab to FRIENDS_TAB. For example, arguments holding 2 give
     * tab 2, and arguments without the key give tab 0.
     */
    private void readSelectedTab(){
        if ( !Utils.isNull(getArguments()) )
            mSelectTab = (Integer) getArguments().getSerializable(EXTRA_SELECT_TAB);
        if( Utils.isNull(mSelectTab) )
            mSelectTab = FRIENDS_TAB;
    }

    /**
     * Stores the current tab in the arguments so that later readSelectedTab calls, from selectTab
     * and updateUI, return the page the user last chose rather than the one given at creation.
     */
    private void saveSelectedTab(){
        if ( Utils.isNull(getArguments()) )
            return;
        getArguments().putSerializable(EXTRA_SELECT_TAB, mSelectTab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate. The friends counter setting is updated on
        // every creation of this fragment.
        readNotificationId();
        readSelectedTab();

        TrackUtils.updateFriendsCounterSetting(getContext());

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_users_list, menu);

        // The sort icon is set right away so it matches the stored sort mode.
        action_sort_mode = menu.findItem(R.id.action_sort_mode);
        updateActionSortModeUI();

        action_refresh = menu.findItem(R.id.action_refresh);

        final SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();

        // The searchable configuration comes from the hosting activity's component, so it is
        // applied only once the activity is available.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(final FragmentActivity activity) {
                mSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            }
        });

        // Both callbacks return false, leaving SearchView's default handling in place; the filter
        // is applied by the editor action listener below.
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                return false;
            }
            public boolean onQueryTextSubmit(String query) {
                //Here u can get the value "query" which is entered in the search box.
                return false;
            }
        });

        // Hides the title when search expands, so the expanded view has the toolbar space.
        mSearchView.setOnSearchClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setVisibilityTitleUI(View.GONE);
            }
        });

        EditText seachText = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if( !Utils.isNull(seachText) ) {
            seachText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Only search, done and go actions are handled. Text that
                    // StringUtils.isNullOrBlank rejects closes search and clears the filter. Other
                    // text is stored and the visible list is force-refreshed. Returning false lets
                    // the editor continue its default handling of the action.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
                        if ( StringUtils.isNullOrBlank( textView.getText().toString() ) )
                            exitSearchView();
                        else {
                            Settings.get(getContext()).setUsersFilterText(textView.getText().toString());
                            mPagerAdapter.filter(textView.getText().toString());
                        }
                    }
                    return false;
                }
            });
        }

        // The close button is rebound so that it also clears the stored filter and shows the title
        // again.
        ImageView closeButton = (ImageView) mSearchView.findViewById(androidx.appcompat.R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitSearchView();
            }
        });

        // Posted so the toolbar, title and collapsed search view have been laid out and report
        // real sizes. The ratio times the toolbar width reduces to toolbarWidth - titleLeft -
        // 2*(searchWidth + 11dp). For example, with a toolbar of 1000, a title left of 16, a
        // search width of 48 and 11dp equal to 11px, the ratio is (1000-134)/1000 = 0.866 and the
        // maximum width is 866.
        top_toolbar.post(new Runnable() {
            @Override
            public void run() {
                double searchViewWidthRatio = ( (double)top_toolbar.getWidth() - (double)(title_text_view.getLeft() + (mSearchView.getWidth() + DpToPxAndPxToDpUtils.convertDpToPixel(11))*2 ) ) / (double) (top_toolbar.getWidth());
                int newSearchViewWidth = (int) ((double) top_toolbar.getWidth() * searchViewWidthRatio );
                mSearchView.setMaxWidth( newSearchViewWidth );
                mSearchView.setIconifiedByDefault(true);

                // Restores a saved filter: the query is set without submitting, the view stays
                // expanded and the title stays hidden.
                if( !StringUtils.isNullOrBlank( Settings.get(getContext()).getUsersFilterText() ) ){
                    mSearchView.setQuery(Settings.get(getContext()).getUsersFilterText(), false);
                    mSearchView.setIconifiedByDefault(false);
                    setVisibilityTitleUI(View.GONE);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu, which needs top_toolbar and title_text_view; both are
        // assigned below in this method.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_users, container, false);

        resetTitleAndAddBackButton(v, R.id.top_toolbar);

        top_toolbar = (Toolbar) v.findViewById(R.id.top_toolbar);
        // The back arrow finishes the hosting activity rather than popping this fragment.
        top_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        if (Utils.isNull(activity)) {
                            return;
                        }
                        activity.finish();
                    }
                });
            }
        });
        title_text_view = (TextView) v.findViewById(R.id.title_text_view);

        mViewPager = (ViewPager2) v.findViewById(R.id.view_pager);

        tab_layout = v.findViewById(R.id.tab_layout);

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                mPagerAdapter = new ViewPagerAdapter(activity);
                mViewPager.setAdapter(mPagerAdapter);
                // The offscreen limit equals the item count (3), so once created, all pages are
                // kept alive.
                mViewPager.setOffscreenPageLimit(mViewPager.getAdapter().getItemCount());

                UIUtils.registerOnPageChangeCallback(mViewPager, new ViewPager2.OnPageChangeCallback() {
                    // Set by onPageSelected and consumed once the page has settled, so tab
                    // recoloring and data loading run once per selection.
                    private boolean mShouldUpdateUI = false;

                    private boolean isShouldUpdateUI() {
                        return mShouldUpdateUI;
                    }

                    private void setShouldUpdateUI(boolean mShouldUpdateUI) {
                        this.mShouldUpdateUI = mShouldUpdateUI;
                    }

                    private void onAfterPageSelected(int position) {
                        if (isShouldUpdateUI()) {
                            updateTabColors(position);
                            setShouldUpdateUI(false);
                            // A slot stays null until createFragment has run for that position,
                            // hence the null check.
                            UsersListFragment fragment = mPagerAdapter.getFragmentList().get(position);
                            if ( !Utils.isNull(fragment) )
                                fragment.loadData(false);
                        }
                    }

                    @Override // position, 0.0 -> 1.0, 0 -> 1*pageWidth - actual left margin
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        // A zero pixel offset means the page is exactly aligned, which is taken as
                        // the end of a selection.
                        if (positionOffsetPixels == 0) {
                            onAfterPageSelected(position);
                        }
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Ignores positions outside the adapter. A valid position is recorded both
                        // in the field and in the arguments.
                        if( Utils.isNull(mPagerAdapter.getFragmentList()) )
                            return;
                        if (position < 0 || position >= mPagerAdapter.getItemCount())
                            return;
                        mSelectTab = position;
                        saveSelectedTab();
                        setShouldUpdateUI(true);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });

                // Tab labels come from the adapter. attach() must run before selectTab, because
                // the tabs exist only after it.
                new TabLayoutMediator(tab_layout, mViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
                    @Override
                    public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                        tab.setText(mPagerAdapter.getPageTitle(position));
                    }
                }).attach();

                selectTab();
            }
        });

        return v;
    };


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        int itemId = item.getItemId();
        // Consumed here; expansion is handled by the search action view itself.
        if (itemId == R.id.action_search) {
            return true;
        } else if (itemId == R.id.action_sort_mode) {
            // Cycles to the next sort mode, then refreshes only the visible list.
            updateToNextSortMode();
            forceCurrentRefresh();
            return true;
        } else if (itemId == R.id.action_refresh) {
            // Stores whatever text is in the search field, even if it was never submitted, before
            // the synchronous refresh.
            if( !Utils.isNull(mSearchView) ) {
                EditText seachText = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
                Settings.get(getContext()).setUsersFilterText( seachText.getText().toString() );
            }
            forceCurrentRunSyncRefresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires action_sort_mode, so it may run only after onCreateOptionsMenu. A mode not listed
     * leaves the icon unchanged.
     */
    private void updateActionSortModeUI() {

        Settings.SortModes mode = Settings.get(getContext()).getUsersSortMode();
        switch (mode)
        {
            case SORT_TIMESTAMP_DESC:
                action_sort_mode.setIcon( R.drawable.ic_sort2_desc );
                break;
            case SORT_TIMESTAMP:
                action_sort_mode.setIcon( R.drawable.ic_sort2 );
                break;
            case SORT_USER_NAME_DESC:
                action_sort_mode.setIcon( R.drawable.ic_sort_desc );
                break;
            case SORT_USER_NAME:
                action_sort_mode.setIcon( R.drawable.ic_sort );
                break;
        }
    }

    private class ViewPagerAdapter extends FragmentStateAdapter {
        /**
         * Pre-sized to TABS_COUNT slots. Its size is the page count, and createFragment relies on
         * set(position), which needs the slot to already exist.
         */
        private final List<UsersListFragment> mFragmentList;

        public ViewPagerAdapter(FragmentActivity fa) {
            super(fa);
            mFragmentList = ListUtils.createNullObjectList( TABS_COUNT );
        }

        /**
         * Maps a tab index to a list mode; any other position gives null.
         */
        private UsersListFragment.Modes getModeByPosition(int position){
            switch( position ){
                case FRIENDS_TAB:
                    return UsersListFragment.Modes.FRIENDS;
                case FRIEND_REQUESTS_TAB:
                    return UsersListFragment.Modes.FRIENDS_REQUESTS;
                case ALL_USERS_TAB:
                    return UsersListFragment.Modes.ALL_USERS;
                default:
                    return null;
            }
        }

        /**
         * Any position other than 0 or 1 gets the all-users title.
         */
        private int getPageTitleRes(int position){
            switch( position ){
                case FRIENDS_TAB:
                    return R.string.friends_tab;
                case FRIEND_REQUESTS_TAB:
                    return R.string.friend_requests_tab;
                default:
                    return R.string.all_users_tab;
            }
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The created page is stored in its slot so that onAfterPageSelected can call it. A
            // recreated page overwrites the old entry.
            UsersListFragment fragment = UsersListFragment.newInstance( getModeByPosition(position), mNotificationUUID );
            mFragmentList.set(position, fragment);
            return fragment;
        }

        @Override
        public int getItemCount() {
            return ListUtils.size(mFragmentList);
        }

        /**
         * The text argument is not read here; only a forced refresh of the visible list is issued.
         */
        public final void filter(CharSequence charSequence){
            UsersListFragment currentFragment = getCurrentFragment();
            if ( Utils.isNull(currentFragment) )
                return;
            currentFragment.forceRefresh();
        }

        /**
         * Returns null while the adapter is unset or this fragment is detached. Otherwise the
         * pager's current page is looked up through UIUtils in the parent fragment manager.
         */
        private UsersListFragment getCurrentFragment(){
            if( Utils.isNull(mPagerAdapter) || !isAdded() )
                return null;
            return (UsersListFragment) UIUtils.getCurrentFragmentFromViewPager2(mViewPager, getParentFragmentManager());
        }

        public void forceCurrentRefresh() {
            UsersListFragment currentFragment = getCurrentFragment();
            if ( Utils.isNull(currentFragment) )
                return;
            currentFragment.forceRefresh();
        }

        public void forceCurrentRunSyncRefresh() {
            UsersListFragment currentFragment = getCurrentFragment();
            if ( Utils.isNull(currentFragment) )
                return;
            currentFragment.forceRunSyncRefresh();
        }

        public List<UsersListFragment> getFragmentList() {
            return mFragmentList;
        }

        /**
         * Returns an empty title when the fragment has no context.
         */
        public CharSequence getPageTitle(int position) {
            if ( Utils.isNull(getContext()) )
                return StringUtils.EMPTY_STRING;
            return getContext().getString( getPageTitleRes(position) );
        }
    }

    /**
     * Cycles timestamp, timestamp descending, user name, user name descending, then back to
     * timestamp. The new mode is persisted, announced in a toast and reflected in the menu icon.
     */
    private void updateToNextSortMode() {
        Settings.SortModes currentMode = Settings.get(getContext()).getUsersSortMode();
        Settings.SortModes nextMode = currentMode;

        switch (currentMode)
        {
            case SORT_TIMESTAMP:
                nextMode = Settings.SortModes.SORT_TIMESTAMP_DESC;
                break;
            case SORT_TIMESTAMP_DESC:
                nextMode = Settings.SortModes.SORT_USER_NAME;
                break;
            case SORT_USER_NAME:
                nextMode = Settings.SortModes.SORT_USER_NAME_DESC;
                break;
            case SORT_USER_NAME_DESC:
                nextMode = Settings.SortModes.SORT_TIMESTAMP;
                break;
        }

        Settings.get(getContext()).setUsersSortMode(nextMode);
        Toast.makeText(getContext(), getSortModeTitle(nextMode), Toast.LENGTH_SHORT).show();
        updateActionSortModeUI();
    }

    /**
     * Restyles every tab. The selected tab gets the selected border and the others the plain
     * border, both tinted by multiplying with background_default. Tab labels take the title's
     * default text color. Tab views are reached through the tab layout's first child.
     */
    private void updateTabColors(final int selectedTabPosition){
        if ( Utils.isNull(getContext()) )
            return;

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The context is checked again because the runnable can execute after the
                        // fragment has detached.
                        if ( Utils.isNull(getContext()) )
                            return;

                        ColorStateList color = title_text_view.getTextColors();

                        for ( int position = 0; position < tab_layout.getTabCount(); position++)
                        {
                            ViewGroup tabView = (ViewGroup) ((ViewGroup) tab_layout.getChildAt(0)).getChildAt(position);

                            Drawable shape = ContextCompat.getDrawable(getContext(), (position == selectedTabPosition ? R.drawable.tab_selected_border : R.drawable.tab_border));
                            if (!Utils.isNull(shape)) {
                                shape.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getContext(), R.color.background_default), PorterDuff.Mode.MULTIPLY));
                                tabView.setBackground(shape);
                            }

                            final int tabChildCount = tabView.getChildCount();
                            for (int i = 0; i < tabChildCount; i++) {
                                View tabViewChild = tabView.getChildAt(i);
                                if (!Utils.isNull(tabViewChild) && (tabViewChild instanceof TextView)) {
                                    ((TextView) tabViewChild).setTextColor(color.getDefaultColor());
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Rereads the tab index from the arguments. An index with no matching tab skips the selection,
     * but the colors are still updated for it.
     */
    private void selectTab(){
        if( Utils.isNull(tab_layout) )
            return;

        readSelectedTab();

        TabLayout.Tab tab = tab_layout.getTabAt(mSelectTab);
        if( !Utils.isNull(tab) )
            tab.select();

        updateTabColors(mSelectTab);
    }

    /**
     * Reapplies the stored tab and refreshes the visible list.
     */
    @Override
    public void updateUI() {
        readSelectedTab();
        selectTab();

        forceCurrentRefresh();
    }

    private void setVisibilityTitleUI(int mode){
        if( Utils.isNull(title_text_view) )
            return;
        title_text_view.setVisibility(mode);
    }

    /**
     * Expands the search view from code; does nothing before the options menu has been created.
     */
    public void openSearchView() {
        if( Utils.isNull(mSearchView) )
            return;
        mSearchView.setIconified(false);
    }

}
