/*
 * Drives SupportDevelopmentRuStoreActivity with products and purchase outcomes set on
 * StandInStore, which is reset before each test. A StandInServer is started once for the class and
 * closed after it. Tests tap product rows and then check confirmed purchases, the donor message
 * dialog, the message read back through DonationHelper, the message list of a fresh screen, and
 * the mail started by reporting a message. The last test sets the installer source in the package
 * manager and checks the three ProtectUtils licence checks.
 */
package valnovex.phototracker.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ru.rustore.sdk.billingclient.StandInStore;
import ru.rustore.sdk.billingclient.model.product.Product;
import standin.StandInServer;
import valnovex.phototracker.R;
import valnovex.phototracker.activity.SupportDevelopmentRuStoreActivity;
import valnovex.phototracker.harness.PopupMenus;
import valnovex.phototracker.firebase.DonationHelper;
import valnovex.phototracker.firebase.DonationMessage;
import valnovex.phototracker.utils.ProtectUtils;

@RunWith(RobolectricTestRunner.class)
public class SupportDevelopmentTest {
    private static StandInServer sStandIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        sStandIn = StandInServer.start();
    }

    @AfterClass
    public static void stopStandIn() {
        sStandIn.close();
    }

    @Before
    public void emptyStore() {
        // Clears offers, approvals and confirmed purchases so one test's store setup cannot leak
        // into the next.
        StandInStore.reset();
    }

    /**
     * Checks the condition before idling, so a condition already true returns at once; otherwise
     * it idles and sleeps 50 ms per round and fails once 10 seconds have passed.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void storeProductsAreListedAndAPurchaseEndsUnpaid() throws Exception {
        StandInStore.offer(new Product("sd_1", "2 EUR", "A coffee"), new Product("sd_0", "1 EUR", "A tea"));
        try (ActivityController<SupportDevelopmentRuStoreActivity> controller =
                     Robolectric.buildActivity(SupportDevelopmentRuStoreActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup skus = controller.get().findViewById(R.id.sku_frame_view);
            // Two products offered give two rows; the row at index 0 shows "1 EUR" although that
            // product was offered second, so the screen does not keep the offer order.
            assertEquals(2, skus.getChildCount());
            assertEquals("1 EUR", ((TextView) skus.getChildAt(0).findViewById(R.id.sku_price_text_view)).getText().toString());

            skus.getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // No purchase was approved, so the tap ends with no dialog and nothing confirmed.
            assertNull(ShadowDialog.getLatestDialog());
            assertTrue(StandInStore.getConfirmedPurchases().isEmpty());
        }
    }

    @Test
    public void anApprovedPurchaseLeadsToADonorMessageInTheList() throws Exception {
        StandInStore.offer(new Product("sd_0", "1 EUR", "A tea"));
        // Approves only the next purchase, so the single tap below is confirmed.
        StandInStore.approveNextPurchase();
        try (ActivityController<SupportDevelopmentRuStoreActivity> controller =
                     Robolectric.buildActivity(SupportDevelopmentRuStoreActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup skus = controller.get().findViewById(R.id.sku_frame_view);
            skus.getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, StandInStore.getConfirmedPurchases().size());

            // An approved purchase opens the donor message dialog; the text is typed into its
            // field and the positive button sends it.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.message_text_view)).setText("Thanks for the app");
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // the helper writes and reads in order, so this read sees the message just written
        List<DonationMessage> read = new ArrayList<>();
        // readMessages hands its result to the callback, which fills the list the wait below
        // watches.
        DonationHelper.readMessages(read::addAll);
        waitFor(() -> !read.isEmpty());
        assertEquals("Thanks for the app", read.get(0).getMessage());
        // The price stored with the message is that of the product bought.
        assertEquals("1 EUR", read.get(0).getSkuPrice());

        // A new screen instance must load the stored message into its list by itself.
        try (ActivityController<SupportDevelopmentRuStoreActivity> controller =
                     Robolectric.buildActivity(SupportDevelopmentRuStoreActivity.class).setup()) {
            RecyclerView list = controller.get().findViewById(R.id.messages_recycler_view);
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);

            // reporting the message mails it to the feedback address
            Application app = RuntimeEnvironment.getApplication();
            while (shadowOf(app).getNextStartedActivity() != null) ;
            list.getChildAt(0).findViewById(R.id.list_item_menu_button).performClick();
            PopupMenus.clickPopupItem(R.id.menu_report_item);
            // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does, so
            // the checks read that inner intent.
            Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertArrayEquals(new String[]{app.getString(R.string.app_feedback_email_text)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            // The subject marks this build as unlicensed, matching the licence check in the last
            // test.
            assertEquals("Photo tracker Pro (unlicensed)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void aStoreInstallOfThisPackageIsNoProLicence() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets both the installing and the initiating package to com.android.vending for this app.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
        assertTrue(ProtectUtils.isPlayMarketVersion(app));
        // the pro flag is set in this build, but the licence also wants the pro package
        assertTrue(ProtectUtils.isProVersion());
        // Licensing fails although the store check and the pro flag both pass.
        assertFalse(ProtectUtils.isProLegalVersion(app));
    }
}
