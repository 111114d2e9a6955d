/*
 * Builds a screen that lists donation products and a feed of donor messages, leaving
 * store-specific billing to a subclass through five abstract hooks. onCreate calls initBilling;
 * onCreateView inflates the layout, shows the loading frame, then calls queryProductDetails and
 * starts reading messages through DonationHelper. The subclass fills mProducts with
 * clearPaymentProducts and addPaymentProduct, sorts it, and calls updateProductsUI, whose rows
 * hand their product id to launchBilling on tap. After a purchase the subclass can open
 * showInputMessageDialog so the donor writes a message through DonationHelper. Messages read back
 * are shown by the nested adapter and holder.
 */
package valnovex.phototracker.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.sanselan.util.Debug;

import valnovex.phototracker.R;
import valnovex.phototracker.firebase.DonationHelper;
import valnovex.phototracker.firebase.DonationMessage;
import valnovex.phototracker.model.PaymentProduct;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.DateUtils;
import valnovex.phototracker.utils.ListUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.UIUtils;
import valnovex.phototracker.utils.Utils;

/**
 * Subclasses supply the billing hooks and feed results back through the protected product and
 * availability setters, then call updateProductsUI or updatePaymentsAvailabilityUI to refresh the
 * screen.
 */
public abstract class SupportDevelopmentBaseFragment extends BaseFragment {

    private static final String TAG = "SupportDevelopmentBase";

    /**
     * Drawable set on app_store_image_view during onCreateView.
     */
    protected abstract int getAppStoreImageResId();
    /**
     * Runs from onCreate, before onCreateView, so the view fields are still null when it starts.
     */
    protected abstract void initBilling();
    /**
     * Called from onCreateView once the views exist; a subclass may call it again later.
     */
    protected abstract void queryProductDetails();
    /**
     * Receives the product id stored as the tag of the tapped product row.
     */
    protected abstract void launchBilling(String skuId);
    protected abstract void checkPurchasesAvailability();

    /**
     * Looks up the row's views once per inflated row; bind refills them every time RecyclerView
     * reuses the row for another message.
     */
    public class DonationMessageListHolder extends RecyclerView.ViewHolder {

        private final TextView list_item_username_text_view;
        private final TextView list_item_purchase_text_view;
        private final ViewGroup list_item_message_frame_view;
        private final TextView list_item_message_text_view;
        private final ViewGroup list_item_reply_message_frame_view;
        private final TextView list_item_reply_message_text_view;
        private final TextView list_item_timestamp_text_view;
        private final ImageButton list_item_menu_button;

        /**
         * Message currently shown by this row; the report action reads it, so bind must replace it
         * on every reuse.
         */
        DonationMessage mDonationMessage;

        public DonationMessageListHolder(View itemView) {
            super(itemView);

            list_item_username_text_view = itemView.findViewById(R.id.list_item_username_text_view);
            list_item_purchase_text_view = itemView.findViewById(R.id.list_item_purchase_text_view);

            list_item_message_frame_view = itemView.findViewById(R.id.list_item_message_frame_view);
            list_item_message_text_view = itemView.findViewById(R.id.list_item_message_text_view);

            list_item_reply_message_frame_view = itemView.findViewById(R.id.list_item_reply_message_frame_view);
            list_item_reply_message_text_view = itemView.findViewById(R.id.list_item_reply_message_text_view);

            list_item_timestamp_text_view = itemView.findViewById(R.id.list_item_timestamp_text_view);
            list_item_menu_button = itemView.findViewById(R.id.list_item_menu_button);
        }

        /**
         * Sends the shown author and message by email to the app's support address through a
         * chooser; any exception while building or starting the intent is logged, not thrown.
         */
        private void reportDonationMessage() {
            if (Utils.isNull(mDonationMessage)) {
                return;
            }
            try {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.app_send_email)});
                // Subject suffix: legal pro build gives pro_suffix, otherwise a pro build gives
                // pro_illegal_suffix, otherwise an empty string.
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_title, ProtectUtils.isProLegalVersion(getContext()) ? getString(R.string.pro_suffix) : (ProtectUtils.isProVersion() ? getString(R.string.pro_illegal_suffix) : StringUtils.EMPTY_STRING)));
                emailIntent.putExtra(Intent.EXTRA_TEXT,
                        "\n---------------\n" +
                                "Author: " + mDonationMessage.getAuthorName() + "\n" +
                                "Message: " + mDonationMessage.getMessage() + "\n" +
                                "---------------"
                );
                startActivity(Intent.createChooser(emailIntent, ""));
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage() + "\n" + Debug.getStackTrace(ex));
            }
        }

        /**
         * Sets a fresh click listener on each bind, replacing the previous one; every tap inflates
         * a new popup menu from menu_donation_list.
         */
        private void updateContextMenu() {
            if (Utils.isNull(list_item_menu_button)) {
                return;
            }

            list_item_menu_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (Utils.isNull(getContext())) {
                        return;
                    }
                    MenuBuilder menuBuilder = new MenuBuilder(getContext());
                    MenuInflater inflater = new MenuInflater(getContext());
                    inflater.inflate(R.menu.menu_donation_list, menuBuilder);

                    // Only the report entry is touched; other entries keep the visibility set in
                    // the menu resource.
                    for (MenuItem visibleItem : menuBuilder.getVisibleItems()) {
                        switch (visibleItem.getItemId()) {
                            case R.id.menu_report_item:
                                visibleItem.setVisible(true);
                                break;
                        }
                    }

                    MenuPopupHelper optionsMenu = new MenuPopupHelper(getContext(), menuBuilder, view);
                    // Makes the popup draw the icons declared in the menu resource.
                    optionsMenu.setForceShowIcon(true);
                    menuBuilder.setCallback(new MenuBuilder.Callback() {
                        @Override
                        public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menu_report_item:
                                    reportDonationMessage();
                                    break;
                            }
                            return false;
                        }

                        @Override
                        public void onMenuModeChange(MenuBuilder menu) {}
                    });
                    optionsMenu.show();
                }
            });

        }

        /**
         * A null message returns early, leaving the row showing whatever it was bound to before.
         */
        public void bind(DonationMessage donationMessage,
                         DonationMessageListAdapter adapter)
        {
            if (Utils.isNull(donationMessage)) {
                return;
            }
            this.mDonationMessage = donationMessage;

            // The author name goes through StringUtils.coalesce with the anonymous title as the
            // alternative value.
            list_item_username_text_view.setText(StringUtils.coalesce(mDonationMessage.getAuthorName(), getString(R.string.anonymous_title)));
            // A non-blank price gets a leading plus, e.g. "1.99" becomes "+1.99"; a blank price
            // leaves the label empty.
            list_item_purchase_text_view.setText(!StringUtils.isNullOrBlank(this.mDonationMessage.getSkuPrice()) ? String.format("+%s", this.mDonationMessage.getSkuPrice()) : StringUtils.EMPTY_STRING);
            list_item_timestamp_text_view.setText(DateUtils.getDateFormatted(this.mDonationMessage.getDate()) );

            String message = StringUtils.trim(this.mDonationMessage.getMessage());
            list_item_message_text_view.setText(message);
            // The message frame is hidden when the trimmed message is blank, so no empty bubble
            // appears; the reply frame below follows the same rule.
            list_item_message_frame_view.setVisibility(StringUtils.isNullOrBlank(message) ? View.GONE : View.VISIBLE);

            String replyMessage = StringUtils.trim(this.mDonationMessage.getReplyMessage());
            list_item_reply_message_text_view.setText(replyMessage);
            list_item_reply_message_frame_view.setVisibility(StringUtils.isNullOrBlank(replyMessage) ? View.GONE : View.VISIBLE);

            updateContextMenu();
        }
    }

    /**
     * Holds the list passed in by reference, so changes the caller makes to that list show up here
     * once the adapter is notified.
     */
    public class DonationMessageListAdapter extends RecyclerView.Adapter<DonationMessageListHolder> {

        private List<DonationMessage> mDonationMessages;
        private boolean mReadOnly;

        public DonationMessageListAdapter(List<DonationMessage> donationMessages) {
            mDonationMessages = donationMessages;
        }

        @Override
        public DonationMessageListHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for layout params but not attached, since RecyclerView
            // attaches rows itself.
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View view = layoutInflater.inflate(R.layout.list_item_donation_message, parent, false);
            return new DonationMessageListHolder(view);
        }

        @Override
        public void onBindViewHolder(DonationMessageListHolder holder, int position) {
            DonationMessage notation = mDonationMessages.get(position);
            holder.bind(notation, this);
        }

        /**
         * Removes the entry, then notifies the removal and a changed range starting at the same
         * position so the rows after it are rebound with their new positions.
         */
        public void removeAt(int position) {
            mDonationMessages.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, mDonationMessages.size());
        }

        @Override
        public int getItemCount() {
            return mDonationMessages.size();
        }

        /**
         * Swaps the list without calling any notify method, so the caller has to notify the
         * adapter itself.
         */
        public void setDonationMessages(List<DonationMessage> notations) {
            mDonationMessages = notations;
        }
    }

    /**
     * Filled by the subclass through clearPaymentProducts and addPaymentProduct, then read by
     * updateProductsUI and getProductById; final, so it stays the same list instance for the
     * fragment's life.
     */
    final List<PaymentProduct> mProducts = new ArrayList<>();
    /**
     * Availability flag and message are set by the subclass and read by
     * updatePaymentsAvailabilityUI; they start as false and null.
     */
    private boolean mPaymentsAvailable;
    private String mPaymentsNotAvailableMessage;

    private ImageView app_store_image_view;

    private ViewGroup loading_frame;
    private ViewGroup payments_not_available_frame_view;
    private TextView payments_not_available_textview;
    private TextView payments_not_available_detail_message_textview;
    private ViewGroup sku_frame_view;
    private ViewGroup loading_recycler_frame;
    private RecyclerView messages_recycler_view;

    private DonationMessageListAdapter mAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Billing is started here, before any view is created.
        initBilling();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_support_development, container, false);

        resetTitleAndAddBackButton(view, R.id.top_toolbar);

        app_store_image_view = view.findViewById(R.id.app_store_image_view);
        UIUtils.setImageResource(app_store_image_view, getAppStoreImageResId());

        sku_frame_view = view.findViewById(R.id.sku_frame_view);
        // The product frame stays hidden and the loading frame visible until updateProductsUI or
        // updatePaymentsAvailabilityUI settles the outcome.
        UIUtils.setVisibility(sku_frame_view, false);

        loading_frame = view.findViewById(R.id.loading_frame);
        setLoadingFrameVisibility(true);

        payments_not_available_frame_view = view.findViewById(R.id.payments_not_available_frame_view);
        payments_not_available_textview = view.findViewById(R.id.payments_not_available_textview);
        payments_not_available_detail_message_textview = view.findViewById(R.id.payments_not_available_detail_message_textview);
        UIUtils.setVisibility(payments_not_available_frame_view, false);

        loading_recycler_frame = view.findViewById(R.id.loading_recycler_frame);
        // The message spinner stays visible until reloadListHolder receives the first list.
        UIUtils.setVisibility(loading_recycler_frame, true);

        messages_recycler_view  = view.findViewById(R.id.messages_recycler_view);
        messages_recycler_view.setLayoutManager(new LinearLayoutManager(getContext()));
        messages_recycler_view.setVisibility(View.GONE);

        addRecycleViewDivider(messages_recycler_view, R.drawable.custom_divider_small, getContext());

        // Products and messages are requested independently, so either result may arrive first.
        queryProductDetails();

        readDonationMessages();

        return view;
    }

    /**
     * Called by the subclass after setting the availability fields; it posts to the UI thread of
     * an available activity. When payments are unavailable it also hides the loading frame, since
     * no product list will arrive to hide it.
     */
    protected void updatePaymentsAvailabilityUI() {
        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UIUtils.setVisibility(payments_not_available_frame_view, !isPaymentsAvailable());
                        UIUtils.setText(payments_not_available_detail_message_textview, getPaymentsNotAvailableMessage());
                        if (!isPaymentsAvailable()) {
                            setLoadingFrameVisibility(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Every result from DonationHelper replaces the whole list through reloadListHolder.
     */
    private void readDonationMessages() {

        DonationHelper.readMessages(new DonationHelper.onReadCallback() {
            @Override
            public void onRead(List<DonationMessage> messages) {
                reloadListHolder(messages);
            }
        });

    }

    /**
     * Builds a new adapter for each list instead of updating the old one, then swaps the spinner
     * for the list.
     */
    private void reloadListHolder(final List<DonationMessage> messages) {
        mAdapter = new DonationMessageListAdapter(messages);
        messages_recycler_view.setAdapter(mAdapter);
        UIUtils.setVisibility(messages_recycler_view, true);
        UIUtils.setVisibility(loading_recycler_frame, false);
    }

    private void setLoadingFrameVisibility(boolean visible) {
        UIUtils.setVisibility(loading_frame, visible);
    }

    /**
     * Asks the donor for an optional name and message after a purchase. The stored message is
     * keyed by DonationHelper.prepareKeyString(orderId), carries skuPrice and the current time,
     * and has an empty reply.
     */
    protected void showInputMessageDialog(final String orderId,
                                          final String skuPrice)
    {
        if (Utils.isNull(getContext())) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        if (Utils.isNull(layoutInflater)) {
            return;
        }
        // A null root is passed because the dialog, not a parent view, owns this layout.
        final View dialogLayout = layoutInflater.inflate(R.layout.dialog_donation_message, null);

        final TextView user_name_title_text_view = dialogLayout.findViewById(R.id.user_name_title_text_view);
        final TextView user_name_text_view = dialogLayout.findViewById(R.id.user_name_text_view);
        final TextView message_text_view = dialogLayout.findViewById(R.id.message_text_view);
        final CheckBox anonymous_check_box = dialogLayout.findViewById(R.id.anonymous_check_box);

        // Anonymous is the default, so the name fields start hidden and the listener below keeps
        // them in step with the checkbox.
        anonymous_check_box.setChecked(true);
        user_name_title_text_view.setVisibility(View.GONE);
        user_name_text_view.setVisibility(View.GONE);

        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
        alertDialog.setTitle(R.string.donation_title);
        alertDialog.setView(dialogLayout);
        alertDialog.setIcon(R.mipmap.ic_launcher_foreground);

        anonymous_check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                user_name_title_text_view.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                user_name_text_view.setVisibility(!isChecked ? View.VISIBLE : View.GONE);
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.donation_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String userName = user_name_text_view.getText().toString();
                // While anonymous is checked, any name already typed is discarded and an empty
                // name is stored.
                if (anonymous_check_box.isChecked()) {
                    userName = StringUtils.EMPTY_STRING;
                }
                String message = message_text_view.getText().toString();
                DonationMessage donationMessage = new DonationMessage(
                        DonationHelper.prepareKeyString(orderId), skuPrice,
                        userName, message, StringUtils.EMPTY_STRING,
                        Calendar.getInstance().getTime()
                );
                DonationHelper.writeMessage(donationMessage);
            }
        });

        // Cancel only dismisses; nothing is written.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.donation_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialog.dismiss();
            }
        });

        UIUtils.showDialog(alertDialog);
        UIUtils.setDialogBackground(alertDialog, R.color.dialog_background);
    }

    /**
     * bAscending only chooses which operand goes first in the comparison.
     */
    private void sortProducts(List<PaymentProduct> productList,
                              final boolean bAscending)
    {
        if (ListUtils.isEmpty(productList)) {
            return;
        }
        // Products are ordered by product id
        Collections.sort(productList, new Comparator<PaymentProduct>() {
            @Override
            public int compare(PaymentProduct z1, PaymentProduct z2) {
                // With ids "a" and "b", ascending compares "a" to "b" (negative, so "a" comes
                // first); descending compares "b" to "a" (positive, so "b" comes first).
                PaymentProduct productEntity1 = bAscending ? z1 : z2;
                PaymentProduct productEntity2 = bAscending ? z2 : z1;
                // A null product, or a null id on the first operand, compares as equal;
                // Collections.sort is stable, so such items keep their order relative to their
                // equals.
                if (Utils.isNull(productEntity1) || Utils.isNull(productEntity2) ||
                        Utils.isNull(productEntity1.getProductId()))
                {
                    return 0;
                }
                return productEntity1.getProductId().compareTo(productEntity2.getProductId());
            }
        });
    }

    protected void clearPaymentProducts() {
        mProducts.clear();
    }

    protected void addPaymentProduct(String productId, String price, String description) {
        mProducts.add(new PaymentProduct(productId, price, description));
    }

    protected void setPaymentsNotAvailableMessage(String message) {
        mPaymentsNotAvailableMessage = message;
    }

    protected String getPaymentsNotAvailableMessage() {
        return mPaymentsNotAvailableMessage;
    }

    protected void setPaymentsAvailable(boolean paymentsAvailable) {
        mPaymentsAvailable = paymentsAvailable;
    }

    protected boolean isPaymentsAvailable() {
        return mPaymentsAvailable;
    }

    protected void sortPaymentProducts() {
        sortProducts(mProducts, true);
    }

    /**
     * Rebuilds every row on each call; removeAllViews first keeps repeated calls from stacking
     * duplicate rows. With no products only the loading frame is hidden, and the product frame
     * stays hidden.
     */
    protected void updateProductsUI() {
        sku_frame_view.removeAllViews();

        if (ListUtils.isEmpty(mProducts)) {
            setLoadingFrameVisibility(false);
            return;
        }

        for (final PaymentProduct product : mProducts) {
            View seekBarItem = getLayoutInflater().inflate(R.layout.title_sku_item, null);
            final TextView sku_price_text_view = seekBarItem.findViewById(R.id.sku_price_text_view);
            final TextView sku_name_text_view = seekBarItem.findViewById(R.id.sku_name_text_view);
            sku_price_text_view.setText(product.getPriceLabel());
            sku_name_text_view.setText(product.getDescription());
            // The product id rides on the row's tag so the shared click handler can read it back
            // for launchBilling.
            seekBarItem.setTag(product.getProductId());
            seekBarItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchBilling(view.getTag().toString());
                }
            });
            sku_frame_view.addView(seekBarItem);
        }

        UIUtils.setVisibility(sku_frame_view, true);
        setLoadingFrameVisibility(false);
    }

    /**
     * Linear search by equals on the product id; returns null for an empty list or when nothing
     * matches.
     */
    protected PaymentProduct getProductById(String productId) {
        if (ListUtils.isEmpty(mProducts)) {
            return null;
        }
        for (PaymentProduct product : mProducts) {
            if (product.getProductId().equals(productId)) {
                return product;
            }
        }
        return null;
    }

}
