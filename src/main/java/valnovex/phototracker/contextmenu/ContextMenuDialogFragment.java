/*
 * Builds a dialog whose content is a scrolling vertical list of rows, made in code from the
 * MenuParams in its arguments and optionally followed by a check box. newInstance packs every
 * setting into the argument Bundle. onCreateDialog, onCreateView and onStart each read those
 * settings back: first cancel-on-outside-touch, then the rows, then the window size and placement.
 * Listeners come from setters and are held only in fields, not in the Bundle.
 */
package valnovex.phototracker.contextmenu;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import valnovex.phototracker.R;
import valnovex.phototracker.utils.BaseDialogFragment;
import valnovex.phototracker.utils.DpToPxAndPxToDpUtils;
import valnovex.phototracker.utils.Utils;

/**
 * A dialog listing menu items (icon, title, subtitle), placed by the given margins: centred above
 * the bottom margin (shifted by the start margin), or at the top end of the screen below the top
 * margin and off the end by the end margin. A click or long click
 * on an item is passed to the listener and closes the menu.
 */
public class ContextMenuDialogFragment extends BaseDialogFragment {

    public static final String TAG = "ContextMenuDialogFragment";

    /**
     * Keys of the argument Bundle. They are read with requireArguments, which throws if the
     * fragment was not given arguments, as newInstance does.
     */
    private static final String ARG_MENU_PARAMS = "ContextMenuDialogFragment.menu_params";
    private static final String ARG_CLOSABLE_OUTSIDE = "ContextMenuDialogFragment.closable_outside";
    private static final String ARG_CENTRED = "ContextMenuDialogFragment.centred";
    private static final String ARG_FULL_SCREEN = "ContextMenuDialogFragment.full_screen";
    private static final String ARG_MARGINS = "ContextMenuDialogFragment.margins";

    private OnMenuItemClickListener mItemClickListener;
    private OnMenuItemLongClickListener mItemLongClickListener;
    /**
     * Set only when the bottom option is shown; while it is null, the click handler passes false
     * as the checked state.
     */
    private CheckBox mBottomOption;

    /**
     * Margins are in pixels: start, top, end and bottom.
     */
    public static ContextMenuDialogFragment newInstance(MenuParams menuParams, boolean closableOutside,
                                                        boolean centredInScreen, boolean fullScreen,
                                                        int startMargin, int topMargin, int endMargin, int bottomMargin) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_MENU_PARAMS, menuParams);
        args.putBoolean(ARG_CLOSABLE_OUTSIDE, closableOutside);
        args.putBoolean(ARG_CENTRED, centredInScreen);
        args.putBoolean(ARG_FULL_SCREEN, fullScreen);
        // The order is start, top, end, bottom: onStart reads indexes 0 and 3 when centred, and 2
        // and 1 otherwise.
        args.putIntArray(ARG_MARGINS, new int[]{startMargin, topMargin, endMargin, bottomMargin});
        ContextMenuDialogFragment fragment = new ContextMenuDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setItemClickListener(OnMenuItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setItemLongClickListener(OnMenuItemLongClickListener listener) {
        mItemLongClickListener = listener;
    }

    private MenuParams getMenuParams() {
        return (MenuParams) requireArguments().getSerializable(ARG_MENU_PARAMS);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Decides whether a touch outside the menu closes it.
        dialog.setCanceledOnTouchOutside(requireArguments().getBoolean(ARG_CLOSABLE_OUTSIDE));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MenuParams menuParams = getMenuParams();
        // The dp sizes become pixels here. The item height is only a minimum, so a long title or
        // subtitle can make a row taller.
        int itemHeight = DpToPxAndPxToDpUtils.convertDpToPixel(menuParams.getItemHeightDp());
        int imageSize = DpToPxAndPxToDpUtils.convertDpToPixel(menuParams.getImageSizeDp());
        // One 12 dp gap is reused for a row's side padding, the space after the icon and the check
        // box padding.
        int padding = DpToPxAndPxToDpUtils.convertDpToPixel(12);

        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        // The index i is what both listeners later receive as position.
        for (int i = 0; i < menuParams.getMenuObjects().size(); i++) {
            list.addView(createItemView(menuParams.getMenuObjects().get(i), i, itemHeight, imageSize, padding));
        }
        if (menuParams.isShowBottomOption()) {
            mBottomOption = new CheckBox(getContext());
            mBottomOption.setText(R.string.context_menu_bottom_option);
            mBottomOption.setTextColor(Color.WHITE);
            mBottomOption.setPadding(padding, padding, padding, padding);
            list.addView(mBottomOption);
        }
        ScrollView scrollView = new ScrollView(getContext());
        // Dark grey with alpha 0xE6 of 0xFF, so slightly see-through; onStart makes the window
        // behind it transparent.
        scrollView.setBackgroundColor(0xE6303030);
        scrollView.addView(list);
        return scrollView;
    }

    private View createItemView(MenuObject menuObject, final int position, int itemHeight, int imageSize, int padding) {
        LinearLayout item = new LinearLayout(getContext());
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setMinimumHeight(itemHeight);
        item.setPadding(padding, 0, padding, 0);

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(menuObject.getIconResId());
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        iconParams.setMarginEnd(padding);
        item.addView(icon, iconParams);

        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(menuObject.getTitle());
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        texts.addView(title);
        if (!Utils.isNull(menuObject.getSubtitle())) {
            TextView subtitle = new TextView(getContext());
            subtitle.setText(menuObject.getSubtitle());
            subtitle.setTextColor(Color.LTGRAY);
            subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            texts.addView(subtitle);
        }
        // Zero width with weight 1 lets the text column take all the width left after the icon.
        item.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        item.setOnClickListener(v -> {
            if (!Utils.isNull(mItemClickListener)) {
                // The check box is read when the row is clicked, not when the row is built.
                mItemClickListener.onMenuItemClick(v, position, !Utils.isNull(mBottomOption) && mBottomOption.isChecked());
            }
            close();
        });
        item.setOnLongClickListener(v -> {
            if (!Utils.isNull(mItemLongClickListener)) {
                mItemLongClickListener.onMenuItemLongClick(v, position);
            }
            close();
            // Returning true consumes the long click, so the click listener does not fire for the
            // same touch.
            return true;
        });
        return item;
    }

    private void close() {
        // Dismissing after the state is saved throws, so in that case the close is skipped and the
        // menu stays open.
        if (isAdded() && !isStateSaved()) {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a dialog or its window, the size and placement are left untouched.
        Window window = Utils.isNull(getDialog()) ? null : getDialog().getWindow();
        if (Utils.isNull(window)) {
            return;
        }
        int[] margins = requireArguments().getIntArray(ARG_MARGINS);
        boolean centred = requireArguments().getBoolean(ARG_CENTRED);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Full screen sets only the width to match the screen; the height always wraps the
        // content.
        window.setLayout(requireArguments().getBoolean(ARG_FULL_SCREEN) ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams params = window.getAttributes();
        // When centred, y lifts the menu above the bottom edge and x shifts it sideways from the
        // centre: margins {40, 0, 0, 200} put it 200 px above the bottom and 40 px off centre.
        if (centred) {
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.x = margins[0];
            params.y = margins[3];
        } else {
            // Otherwise x is measured from the end edge and y from the top: margins {0, 300, 16,
            // 0} put the menu 16 px in from the end and 300 px down.
            params.gravity = Gravity.TOP | Gravity.END;
            params.x = margins[2];
            params.y = margins[1];
        }
        window.setAttributes(params);
    }
}
