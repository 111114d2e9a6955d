/*
 * Lets the user search for places by text, lists the results and hands a chosen location back to
 * the hosting activity as the fragment's result. The query is kept in Settings as the filter text.
 * Submitting it runs the adapter's Filter, which saves the text and clears the list, and on
 * publish calls startSearch. That starts a SearchMapPlacesTask whose completion callback fills the
 * adapter, copies the list into the Settings results buffer and refreshes the screen. The fields
 * mAdapter and mSearchMapPlacesTask, plus the two Settings values, are shared by the menu,
 * swipe-refresh and row handlers, and at most one task is held at a time.
 */
package valnovex.phototracker.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.R;
import valnovex.phototracker.ReportViolationHelper;
import valnovex.phototracker.Settings;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.database.DbSchema;
import valnovex.phototracker.database.poi.POIDbHelper;
import valnovex.phototracker.model.MapPlaceInfo;
import valnovex.phototracker.model.POI;
import valnovex.phototracker.model.TrackLocation;
import valnovex.phototracker.model.User;
import valnovex.phototracker.nominatim.OnSearchMapPlacesTaskCompleted;
import valnovex.phototracker.nominatim.SearchMapPlacesTask;
import valnovex.phototracker.others.SwipeRefreshLayoutHelper;
import valnovex.phototracker.utils.AsyncBitmapLoaderUrlAndShowTask;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.DisplayMetricsUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.TrackUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

public class SearchMapPlacesListFragment extends BaseFragment {

    /**
     * Argument key for the initial query; onCreate copies it into the Settings filter text only
     * when it is not blank.
     */
    public static final String EXTRA_SEARCH_STRING = "EXTRA_SEARCH_STRING";
    /**
     * Result extra holding the TrackLocation to position the map on; both the map action and the
     * route action of a row set it.
     */
    public static final String EXTRA_POS_TRACK_LOCATION = "EXTRA_POS_TRACK_LOCATION";
    /**
     * Result extra set only by the route action, carrying the same TrackLocation as the position
     * extra.
     */
    public static final String EXTRA_ROUTE_TO_TRACK_LOCATION = "EXTRA_ROUTE_TO_TRACK_LOCATION";
    /**
     * Argument key; when true, onCreateView starts a search at once with whatever filter text
     * Settings holds.
     */
    public static final String EXTRA_FORCE_SEARCH_ON_OPEN = "EXTRA_FORCE_SEARCH_ON_OPEN";

    private static final String TAG = "SearchPlacesList";

    private TextView title_text_view;

    private SearchView mSearchView;

    private Toolbar top_toolbar;

    private SwipeRefreshLayout swipe_refresh_layout;

    private ViewGroup container_frame;

    private ViewGroup no_connection_frame;
    private RecyclerView recycler_view;
    private SearchMapPlacesListAdapter mAdapter;

    private ViewGroup bottom_totals_frame;
    private TextView count_text_view;
    private ViewGroup nominatim_banner_frame;
    private TextView nominatim_banner_message_text_view;
    private ImageButton nominatim_banner_close_button;

    private boolean mbForceSearchOnOpen;

    private SearchMapPlacesTask mSearchMapPlacesTask;

    SearchMapPlacesListFragment thisFragmentForCallback = this;
    private SearchMapPlacesListFragment mThisForCallback = this;


    /**
     * One result row. Tapping the row or its map button returns the place as a position, and the
     * menu button opens a popup with share, route and add-POI actions. Every action reads
     * mMapPlaceInfo when clicked, so it uses the item most recently bound to the row.
     */
    private class SearchMapPlacesListHolder extends RecyclerView.ViewHolder {

        /**
         * Icon size in dp; updateItemUI converts it to pixels before the bitmap is loaded.
         */
        private static final int MAP_INFO_OBJECT_TYPE_PHOTO_SIZE = 40;

        private ViewGroup root_frame;
        private ImageView title_image_view;
        private ViewGroup loading_photo_frame;
        private TextView description_text_view;
        private ImageButton map_button;
        private ImageButton route_to_button;
        private ImageButton menu_button;

        private MapPlaceInfo mMapPlaceInfo;

        private SearchMapPlacesListAdapter mSearchMapPlacesListAdapter;

        public SearchMapPlacesListHolder(final View itemView) {
            super(itemView);

            root_frame = itemView.findViewById(R.id.root_frame);

            title_image_view = itemView.findViewById(R.id.title_image_view);
            loading_photo_frame = itemView.findViewById(R.id.loading_photo_frame);
            description_text_view = itemView.findViewById(R.id.description_text_view);
            map_button = itemView.findViewById(R.id.map_button);
            // The same listener goes on the map button and the whole row, so a tap anywhere on the
            // row picks the place.
            View.OnClickListener onMapButtonClick = v -> posToMapAndClose();
            UIUtils.setOnClickListener(map_button, onMapButtonClick);
            UIUtils.setOnClickListener(root_frame, onMapButtonClick);

            route_to_button = itemView.findViewById(R.id.route_to_button);
            // The route button stays hidden, so in this list building a route is reached only
            // through the popup menu.
            UIUtils.setVisibility(route_to_button, false);
            UIUtils.setOnClickListener(route_to_button, v -> buildRouteAndClose());

            menu_button = itemView.findViewById(R.id.menu_button);

            // Also called again on every bind; it only installs a listener, so the popup itself is
            // built at click time.
            updateContextMenu();
        }

        /**
         * Puts one TrackLocation, built from longitude then latitude, under both the position and
         * the route keys, so the caller can both center on and route to the place. A row must be
         * bound before this is clicked, because mMapPlaceInfo is dereferenced.
         */
        private void buildRouteAndClose() {
            Bundle args = new Bundle();
            TrackLocation trackLocation = new TrackLocation(mMapPlaceInfo.getLon(), mMapPlaceInfo.getLat());
            args.putSerializable(EXTRA_POS_TRACK_LOCATION, trackLocation);
            args.putSerializable(EXTRA_ROUTE_TO_TRACK_LOCATION, trackLocation);
            Intent data = new Intent();
            data.putExtras(args);
            setActivityResultOKAndClose(data);
        }

        /**
         * Builds an active, not-yet-synced POI at the place's coordinates, using the device's
         * default time zone ID and the place's display name as its description, and inserts it
         * through POIDbHelper. The user UUID is set only when a current user exists. A null place
         * inserts nothing.
         */
        private void createPOIByMapPlaceInfo(MapPlaceInfo mapPlaceInfo) {

            if (Utils.isNull(mapPlaceInfo)) {
                return;
            }

            POI poi = new POI();
            poi.setActive(DbSchema.ACTIVE);
            poi.setTimeZone(TimeZone.getDefault().getID());
            poi.setSync(DbSchema.NOT_SYNC);
            poi.setLatitude(mapPlaceInfo.getLat());
            poi.setLongitude(mapPlaceInfo.getLon());
            User user = CurrentUser.get(getContext()).getCurrentUser();
            if (!Utils.isNull(user)) {
                poi.setUserUUID(user.getUUID());
            }
            poi.setDescription(mapPlaceInfo.getDisplay_name());

            POIDbHelper.get(getContext()).insert(poi);
        }

        /**
         * The POI is inserted before the fragment closes, so the record is written while the
         * context is still available.
         */
        private void createPOIByMapPlaceInfoAndClose(MapPlaceInfo mapPlaceInfo) {
            createPOIByMapPlaceInfo(mapPlaceInfo);
            posToMapAndClose();
        }

        /**
         * Same as buildRouteAndClose but without the route extra, so the caller only positions the
         * map.
         */
        private void posToMapAndClose() {
            Bundle args = new Bundle();
            TrackLocation trackLocation = new TrackLocation(mMapPlaceInfo.getLon(), mMapPlaceInfo.getLat());
            args.putSerializable(EXTRA_POS_TRACK_LOCATION, trackLocation);
            Intent data = new Intent();
            data.putExtras(args);
            setActivityResultOKAndClose(data);
        }

        private void updateContextMenu() {
            if (Utils.isNull(menu_button)) {
                return;
            }

            menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Utils.isNull(getContext())) {
                        return;
                    }
                    // A new MenuBuilder is inflated on every click, so the visibility set below is
                    // applied fresh each time and never carries over between rows.
                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    MenuCompat.setGroupDividerEnabled(menuBuilder, true);
                    inflater.inflate(R.menu.menu_map_place_info_list, menuBuilder);
                    // Share, route and add-POI are shown and report is hidden, so the report case
                    // in the callback below is not reachable from this popup.
                    for (MenuItem item : menuBuilder.getVisibleItems()) {
                        switch (item.getItemId()) {
                            case R.id.menu_share_item:
                            case R.id.menu_build_route:
                            case R.id.menu_add_poi:
                                UIUtils.setVisibility(item, true);
                                break;
                            case R.id.menu_report_item:
                                UIUtils.setVisibility(item, false);
                                break;
                            default:
                                break;
                        }
                    }

                    MenuPopupHelper menuHelper = new MenuPopupHelper(getContext(), menuBuilder, view);
                    // Makes the popup draw the item icons, which a popup menu would otherwise
                    // leave out.
                    menuHelper.setForceShowIcon(true);

                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_share_item:
                                    TrackUtils.shareGeoLocation(mMapPlaceInfo.getLat(), mMapPlaceInfo.getLon(), getContext());
                                    break;
                                case R.id.menu_build_route:
                                    buildRouteAndClose();
                                    break;
                                case R.id.menu_add_poi:
                                    createPOIByMapPlaceInfoAndClose(mMapPlaceInfo);
                                    break;
                                case R.id.menu_report_item:
                                    ReportViolationHelper.reportMapPlaceInfo(mMapPlaceInfo, getContext());
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {
                        }
                    });

                    menuHelper.show();
                }
            });
        }

        /**
         * Does nothing when the fragment is detached or no place is bound. Otherwise it refreshes
         * the menu listener and description, hides the loading frame, and starts the async icon
         * load only while connected; offline, no load is started.
         */
        private void updateItemUI() {

            if (Utils.isNull(getContext())) {
                return;
            }

            if (Utils.isNull(mMapPlaceInfo))
                return;

            updateContextMenu();

            UIUtils.setText(description_text_view, mMapPlaceInfo.getDisplay_name());

            // The frame is hidden first and then handed to the loader task, which is given control
            // of it while the icon loads.
            UIUtils.setVisibility(loading_photo_frame, false);

            if (ConnectivityStatus.isConnected(getContext())) {
                // The 40 dp size becomes for example 80 pixels on a screen with density 2.0.
                new AsyncBitmapLoaderUrlAndShowTask(mMapPlaceInfo.getIcon(), title_image_view,
                        DisplayMetricsUtils.convertDpToPixel(MAP_INFO_OBJECT_TYPE_PHOTO_SIZE), getContext(), loading_photo_frame, null)
                        .executeAsync();
            }
        }

        /**
         * Stores the item even when it is null. The adapter reference and the row's views are
         * updated only for a non-null item, so a null entry leaves the previous text and icon in
         * place.
         */
        public void bindMapPlaceInfo(MapPlaceInfo mapPlaceInfo, SearchMapPlacesListAdapter searchMapPlacesListAdapter) {
            mMapPlaceInfo = mapPlaceInfo;

            if (Utils.isNull(mMapPlaceInfo)) {
                return;
            }

            mSearchMapPlacesListAdapter = searchMapPlacesListAdapter;
            updateItemUI();
        }
    }

    /**
     * Holds the current result list, which stays null until a search, restore or clear sets it.
     * Its Filter does no local filtering: it is used to record the query and start a remote
     * search.
     */
    private class SearchMapPlacesListAdapter extends RecyclerView.Adapter<SearchMapPlacesListHolder> implements Filterable {

        private List<MapPlaceInfo> mMapPlaceInfos;

        public SearchMapPlacesListAdapter() {
        }

        @Override
        public Filter getFilter() {
            Filter nameFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Android runs this on a worker thread. A blank query yields null results. Any
                    // other query is saved to Settings and yields an empty list, which clears the
                    // rows before the search starts.
                    String filterValue = constraint.toString();
                    if (StringUtils.isNullOrBlank(filterValue))
                        return null;

                    Settings.get(getContext()).setSearchMapPlacesFilterText(filterValue);

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = new ArrayList<MapPlaceInfo>();

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    if (Utils.isNull(results)) {
                        setMapPlaceInfos(new ArrayList<>());
                    } else {
                        setMapPlaceInfos((List<MapPlaceInfo>) results.values);

                        updateUI();

                        startSearch(constraint.toString());
                    }
                }
            };
            return nameFilter;
        }

        public List<MapPlaceInfo> getMapPlaceInfos() {
            return mMapPlaceInfos;
        }

        @Override
        public int getItemCount() {
            return ListUtils.size(getMapPlaceInfos());
        }

        @Override
        public void onBindViewHolder(SearchMapPlacesListHolder holder, final int position) {
            // Safe to index because getItemCount returns the size of this same list, so position
            // is always within range.
            MapPlaceInfo mapPlaceInfo = getMapPlaceInfos().get(position);
            holder.bindMapPlaceInfo(mapPlaceInfo, this);
        }

        @Override
        public SearchMapPlacesListHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            // Passing the parent with attachToRoot false gives the row its layout params while
            // leaving attachment to RecyclerView.
            View view = layoutInflater.inflate(R.layout.list_item_map_place_info, parent, false);

            return new SearchMapPlacesListHolder(view);
        }

        /**
         * Stores the given list reference as is and does not notify the view; callers follow this
         * with updateUI.
         */
        public void setMapPlaceInfos(List<MapPlaceInfo> mapPlaceInfos) {
            mMapPlaceInfos = mapPlaceInfos;
        }
    }


    /**
     * Both values are read back in onCreate with getString and getBoolean under the same keys.
     */
    public static SearchMapPlacesListFragment newInstance(String searchString, boolean bForceSearchOnOpen) {
        Bundle args = new Bundle();

        SearchMapPlacesListFragment fragment = new SearchMapPlacesListFragment();
        args.putSerializable(EXTRA_SEARCH_STRING, searchString);
        args.putSerializable(EXTRA_FORCE_SEARCH_ON_OPEN, bForceSearchOnOpen);
        fragment.setArguments(args);
        return fragment;
    }

    // +++ SwipeRefresh support
    private void onSwipeRefreshing() {
        // With no stored query there is nothing to refresh, so the spinner is stopped. Otherwise,
        // once the activity is available and the connectivity check passes, the stored query is
        // run through the filter, which ends in startSearch. updateUIByConnectivityState runs
        // straight away, without waiting for that callback.
        if (StringUtils.isNullOrBlank(Settings.get(getContext()).getSearchMapPlacesFilterText())) {
            setRefreshingOnUiThread(swipe_refresh_layout, false);
            return;
        }

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                if (!ConnectivityStatus.isConnectedWithMessage(activity)) {
                    setRefreshingOnUiThread(swipe_refresh_layout, false);
                    return;
                }

                mAdapter.getFilter().filter(Settings.get(getContext()).getSearchMapPlacesFilterText());
            }
        });
        updateUIByConnectivityState();
    }
    // --- SwipeRefresh support

    private void startSearch(String strToSearch) {

        // Any running search is cancelled and dropped before a new one is created, so
        // mSearchMapPlacesTask refers to at most one search.
        if (!Utils.isNull(mSearchMapPlacesTask)) {
            mSearchMapPlacesTask.cancel(true);
            mSearchMapPlacesTask = null;
        }

        setRefreshingOnUiThread(swipe_refresh_layout, true);

        // The two nulls are passed as the task's second and third constructor arguments; the
        // completion callback receives the result list.
        mSearchMapPlacesTask = new SearchMapPlacesTask(strToSearch, null, null, getContext(), new OnSearchMapPlacesTaskCompleted() {

            @Override
            public void onTaskCompleted(List<MapPlaceInfo> list) {

                // The list replaces the adapter's content and is also written to the Settings
                // buffer, so onCreateOptionsMenu can show it again later without a new search.
                mAdapter.setMapPlaceInfos(list);

                Settings.get(getContext()).setSearchMapResultsBuffer(mAdapter.getMapPlaceInfos());

                updateUI();

                // The field is cleared only after the results are applied; a later startSearch
                // then finds nothing to cancel.
                mSearchMapPlacesTask = null;
                setRefreshingOnUiThread(swipe_refresh_layout, false);
            }

            @Override
            public void onTaskCancelled() {
                // On cancel only the spinner is stopped; the field is not touched here, because
                // startSearch has already replaced it.
                setRefreshingOnUiThread(swipe_refresh_layout, false);
            }
        });

        mSearchMapPlacesTask.executeAsync();
    }

    /**
     * Collapses the search view to its icon, but only when it is expanded; before the menu is
     * created mSearchView is null and this returns.
     */
    private void closeSearchView() {
        if (Utils.isNull(mSearchView))
            return;
        if (!mSearchView.isIconified()) {
            mSearchView.setIconified(true);
        }
    }

    /**
     * Runs when a blank query is submitted. It clears the stored query, refreshes the screen and
     * collapses the search view, but leaves the current result list in place.
     */
    private void exitSearchView() {
        Settings.get(getContext()).setSearchMapPlacesFilterText(StringUtils.EMPTY_STRING);
        updateUI();

        mSearchView.onActionViewCollapsed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK stop here and never reach the superclass.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the stored query is left unchanged and the force-search flag stays
        // false.
        if (Utils.isNull(getArguments()))
            return;

        String searchStr = getArguments().getString(EXTRA_SEARCH_STRING);
        // A blank argument does not overwrite the stored query, so the previous search text
        // carries over.
        if (!StringUtils.isNullOrBlank(searchStr)) {
            Settings.get(getContext()).setSearchMapPlacesFilterText(searchStr);
        }
        mbForceSearchOnOpen = getArguments().getBoolean(EXTRA_FORCE_SEARCH_ON_OPEN);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (Utils.isNullVarArgs(menu, inflater)) {
            return;
        }

        inflater.inflate(R.menu.menu_filter, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The field is set before the checks below, so even if they return early closeSearchView
        // can still collapse this view.
        mSearchView = (SearchView) searchItem.getActionView();
        try {

            if (Utils.isNull(getContext()) || !isAdded()) {
                return;
            }

            SearchManager searchManager = (SearchManager) getContext().getSystemService(Context.SEARCH_SERVICE);

            // The searchable info needs the activity's component name, so it is set once an
            // activity is available.
            getAvailableActivity(new ActivityEnabledListener() {
                @Override
                public void onActivityEnabled(FragmentActivity activity) {
                    mSearchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
                }
            });

            // Both methods return false, leaving SearchView's own handling in place; the search
            // itself is started from the editor action listener below.
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });

            EditText searchEditText = mSearchView.findViewById(R.id.search_src_text);
            if (!Utils.isNull(searchEditText)) {
                searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // Only the GO, DONE and SEARCH IME actions react. Blank text exits the
                        // search. Other text is stored and sent through the filter, which leads to
                        // startSearch. Returning false lets the editor's default handling go on.
                        if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE ||
                                actionId == EditorInfo.IME_ACTION_SEARCH) {

                            if (StringUtils.isNullOrBlank(v.getText().toString())) {
                                exitSearchView();
                            }
                            else {
                                Settings.get(getContext()).setSearchMapPlacesFilterText(v.getText().toString());
                                mAdapter.getFilter().filter(v.getText().toString());
                            }

                        }
                        return false;
                    }
                });
            }

            // Clearing through this button also empties the stored query and the current result
            // list in place, then refreshes and collapses, unlike the plain blank-query exit.
            ImageView closeButton = (ImageView) mSearchView.findViewById(R.id.search_close_btn);
            closeButton.setOnClickListener(view -> {
                // Clear query
                mSearchView.setQuery("", false);

                Settings.get(getContext()).setSearchMapPlacesFilterText(StringUtils.EMPTY_STRING);
                ListUtils.clear(mAdapter.getMapPlaceInfos());

                updateUI();

                // Collapse the action view
                mSearchView.onActionViewCollapsed();
            });

            // Posted so the toolbar is laid out and getWidth returns its real width for the max
            // width. If a query is stored, it is shown expanded: buffered results are reused when
            // not empty, otherwise the query goes through the filter again, which starts a new
            // search.
            top_toolbar.post(new Runnable() {
                @Override
                public void run() {
                    mSearchView.setMaxWidth(top_toolbar.getWidth());
                    mSearchView.setIconifiedByDefault(true);
                    String searchFilterText = Settings.get(getContext()).getSearchMapPlacesFilterText();
                    if (!StringUtils.isNullOrBlank(searchFilterText)) {
                        mSearchView.setQuery(searchFilterText, false);
                        mSearchView.setIconifiedByDefault(false);

                        List<MapPlaceInfo> mapPlaceInfos = Settings.get(getContext()).getSearchMapResultsBuffer();
                        if (!ListUtils.isEmpty(mapPlaceInfos)) {
                            mAdapter.setMapPlaceInfos(mapPlaceInfos);
                            updateUI();
                        }
                        else {
                            mAdapter.getFilter().filter(Settings.get(getContext()).getSearchMapPlacesFilterText());
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Any failure while wiring the search view is only logged with its stack trace, so the
            // menu may end up only partly set up.
            Log.e(TAG, "onCreateOptionsMenu: " + e.getMessage() + "\n" + Debug.getStackTrace(e));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Needed so the host calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        View view = inflater.inflate(R.layout.fragment_search_map_places_list, container, false);

        resetTitleAndAddBackButton(view, R.id.top_toolbar);

        top_toolbar = view.findViewById(R.id.top_toolbar);
        title_text_view = view.findViewById(R.id.title_text_view);

        swipe_refresh_layout = view.findViewById(R.id.swipe_refresh_layout);
        SwipeRefreshLayoutHelper.init(swipe_refresh_layout);
        swipe_refresh_layout.setOnRefreshListener(this::onSwipeRefreshing);

        recycler_view = view.findViewById(R.id.recycler_view);
        // The layout manager is set only once an activity is available, because it needs one as
        // its context.
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                recycler_view.setLayoutManager(new LinearLayoutManager(activity));
            }
        });

        recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        no_connection_frame = view.findViewById(R.id.no_connection_frame);

        bottom_totals_frame = view.findViewById(R.id.bottom_totals_frame);
        count_text_view = view.findViewById(R.id.count_text_view);
        nominatim_banner_frame = view.findViewById(R.id.nominatim_banner_frame);
        // The banner shows until it is dismissed once; the close button saves the hidden flag so
        // it stays hidden on later openings.
        UIUtils.setVisibility(nominatim_banner_frame, !Settings.get(getContext()).isNominatimBannerHidden());

        nominatim_banner_message_text_view = view.findViewById(R.id.nominatim_banner_message_text_view);
        // Makes links in the banner text respond to taps.
        nominatim_banner_message_text_view.setMovementMethod(LinkMovementMethod.getInstance());

        nominatim_banner_close_button = view.findViewById(R.id.nominatim_banner_close_button);
        UIUtils.setOnClickListener(nominatim_banner_close_button, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.get(getContext()).setNominatimBannerHidden(true);
                UIUtils.setVisibility(nominatim_banner_frame, false);
            }
        });


        // The adapter is created only when none exists yet, so its list lives as long as the
        // fragment instance.
        if (Utils.isNull(mAdapter)) {
            mAdapter = new SearchMapPlacesListAdapter();
            recycler_view.setAdapter(mAdapter);
        }

        container_frame = view.findViewById(R.id.container_frame);

        // A forced search runs with whatever query Settings holds at this point, including one set
        // from the arguments in onCreate.
        if (mbForceSearchOnOpen) {
            String searchText = Settings.get(getContext()).getSearchMapPlacesFilterText();
            startSearch(searchText);
        }

        updateUI();
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Collapses the search view after detaching, so it does not stay expanded.
        closeSearchView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The search item is reported as handled here, because its action view expands itself.
            case R.id.action_search:
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Order matters: list and offline visibility first, then the adapter redraw, then the count,
     * so the count matches the list just drawn.
     */
    @Override
    public void updateUI() {

        super.updateUI();

        updateUIByConnectivityState();

        mAdapter.notifyDataSetChanged();

        updateTotalsUI();
    }

    private void updateUIByConnectivityState() {
        // The list is hidden only when offline and there are no results to show
        boolean bShowList = ConnectivityStatus.isConnected(getContext())
                || (!Utils.isNull(mAdapter) && !ListUtils.isEmpty(mAdapter.getMapPlaceInfos()));
        UIUtils.setVisibility(recycler_view, bShowList);
        UIUtils.setVisibility(no_connection_frame, !bShowList);
    }

    /**
     * The count is set on the activity's UI thread, because this can run after a search finishes;
     * with 12 results it shows "12".
     */
    private void updateTotalsUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(() -> UIUtils.setText(count_text_view, String.valueOf(ListUtils.size(mAdapter.getMapPlaceInfos()))));
            }
        });
    }
}
