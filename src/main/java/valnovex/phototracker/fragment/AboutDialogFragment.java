/*
 * Builds the about screen. It inflates the layout, then shows or hides the purchase and "already
 * pro" panels from ProtectUtils checks and fills in a version line. It wires taps to helpers that
 * send the error log, send app info, send e-mail, open the support dialog and open a store link.
 * Several text views only get LinkMovementMethod, so links inside their string resources become
 * tappable. All the work happens in onCreateView and nothing is kept in fields, so each new view
 * checks the pro and build flags again.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import valnovex.phototracker.EMailTrackHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.SupportDevelopmentHelper;
import valnovex.phototracker.TravelTrackerHelper;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.EnvironmentUtils;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.RuStoreUtils;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.SystemUtils;
import valnovex.phototracker.utils.UIUtils;

public class AboutDialogFragment extends BaseFragment {

    private static final String TAG = "PhotoTracker";

    /**
     * Both buy buttons call this method. The host activity comes through getAvailableActivity's
     * callback, not through getActivity().
     */
    private void goToProVersion() {
        getAvailableActivity(activity -> TravelTrackerHelper.goToProVersion(activity));
    }

    public static AboutDialogFragment newInstance() {
        return new AboutDialogFragment();
    }

    /**
     * Used by the donate frame. Like goToProVersion, it waits for getAvailableActivity to hand
     * over a FragmentActivity before opening the dialog.
     */
    private void showSupportDevelopmentDialog() {

        getAvailableActivity(new ActivityEnabledListener() {
            @Override
            public void onActivityEnabled(FragmentActivity activity) {
                SupportDevelopmentHelper.showSupportDevelopmentDialog(activity);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // Gets the toolbar from the freshly inflated view, so it must run after inflate and before
        // the view is returned.
        resetTitleAndAddBackButton(view, R.id.top_toolbar);

        ((ImageView)view.findViewById(R.id.app_pro_image)).setVisibility(ProtectUtils.isProVersion() ? View.VISIBLE : View.GONE);
        ((TextView)view.findViewById(R.id.app_comment_view)).setMovementMethod(new ScrollingMovementMethod());

        ViewGroup buyProFrame = view.findViewById(R.id.buy_pro_frame);
        ViewGroup buyProFrame2 = view.findViewById(R.id.buy_pro_frame2);
        ViewGroup alreadyProFrame2 = view.findViewById(R.id.already_pro_frame2);
        // The two buy panels are visible exactly when isProLegalVersion is false.
        // already_pro_frame below uses the opposite test, so only one of the two groups shows.
        // already_pro_frame2 is also hidden in builds where isRuStoreBuild() is true.
        buyProFrame.setVisibility(ProtectUtils.isProLegalVersion(getContext()) ? View.GONE : View.VISIBLE);
        buyProFrame2.setVisibility(ProtectUtils.isProLegalVersion(getContext()) ? View.GONE : View.VISIBLE);
        UIUtils.setVisibility(alreadyProFrame2, !RuStoreUtils.isRuStoreBuild()
                && ProtectUtils.isProLegalVersion(getContext()));
        ViewGroup alreadyProFrame = view.findViewById(R.id.already_pro_frame);
        alreadyProFrame.setVisibility(ProtectUtils.isProLegalVersion(getContext()) ? View.VISIBLE : View.GONE);

        Button buyProButton = view.findViewById(R.id.buy_pro_button);
        buyProButton.setOnClickListener(v -> goToProVersion());

        Button buyProButton2 = view.findViewById(R.id.buy_pro_button2);
        buyProButton2.setOnClickListener(v -> goToProVersion());

        TextView versionView = view.findViewById(R.id.app_version_view);
        String installerPackageName = ProtectUtils.getInstallerPackageName(getContext());
        // Example: with title "Version", version "1.2", package "p" and installer "i", the text is
        // "Version 1.2" then a newline, then "p (i)". If the installer is null or blank, the empty
        // string is used and the line ends with "p " (a trailing space).
        versionView.setText(String.format("%s %s\n%s %s", getResources().getText(R.string.app_version_title),
                EnvironmentUtils.getAppVersion(getContext()),
                ProtectUtils.getApplicationPackageName(getContext()),
                (!StringUtils.isNullOrBlank(installerPackageName) ? ("("+ installerPackageName +")") : StringUtils.EMPTY_STRING)));

        TextView logTextView = view.findViewById(R.id.log_textview);
        // getContext() is read when the tap happens, not when the view is built.
        logTextView.setOnClickListener(v -> SystemUtils.sendErrorLog(getContext()));

        TextView infoTextView = view.findViewById(R.id.info_textview);
        infoTextView.setOnClickListener(v -> SystemUtils.sendAppInfo(getContext()));

        TextView playMarketFreeTextView = view.findViewById(R.id.play_market_free_text_view);
        TextView playMarketProTextView = view.findViewById(R.id.play_market_pro_text_view);

        TextView amazonFreeTextView = view.findViewById(R.id.amazon_free_text_view);
        // This is the only store entry with its own click handler. The other store views rely on
        // links embedded in their text.
        amazonFreeTextView.setOnClickListener(v -> getAvailableActivity(activity ->
                ProtectUtils.startAmazonLink("com.example.phototracker", activity)));

        TextView huaweiFreeTextView = view.findViewById(R.id.huawei_free_text_view);
        TextView huaweiProTextView = view.findViewById(R.id.huawei_pro_text_view);
        TextView nashstoreFreeTextView = view.findViewById(R.id.nashstore_free_text_view);
        TextView rustoreFreeTextView = view.findViewById(R.id.rustore_free_text_view);
        TextView rustoreProTextView = view.findViewById(R.id.rustore_pro_text_view);

        // Without LinkMovementMethod, URL spans in these texts would still show but would not
        // respond to taps.
        playMarketFreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        playMarketProTextView.setMovementMethod(LinkMovementMethod.getInstance());
        huaweiFreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        huaweiProTextView.setMovementMethod(LinkMovementMethod.getInstance());
        nashstoreFreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        rustoreFreeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        rustoreProTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView appUserVoiceTextView = view.findViewById(R.id.app_email_textview);
        // The label is set here from a resource. The tap sends mail through EMailTrackHelper using
        // the fragment's current context.
        appUserVoiceTextView.setText(R.string.app_send_email);
        appUserVoiceTextView.setOnClickListener(v -> EMailTrackHelper.sendEMail(AboutDialogFragment.this.getContext()));

        TextView appWebsiteTextView = view.findViewById(R.id.www_textview);
        appWebsiteTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView appVkTextView = view.findViewById(R.id.app_vk_textview);
        appVkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView appTelegramTextView = view.findViewById(R.id.app_telegram_textview);
        appTelegramTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView appTelegramChatTextView = view.findViewById(R.id.app_telegram_chat_textview);
        appTelegramChatTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView appBoosyTextView = view.findViewById(R.id.app_boosty_textview);
        appBoosyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        ViewGroup donateFrame=view.findViewById(R.id.donate_frame);
        donateFrame.setOnClickListener(v -> showSupportDevelopmentDialog());

        TextView privacyPolicyTextView = view.findViewById(R.id.privacy_policy_text_view);
        // Picks one of four texts. isProVersion() chooses pro or free, and isRuStoreBuild()
        // chooses the store variant. For example, a pro build that is not that store build gets
        // privacy_policy_pro.
        privacyPolicyTextView.setText(ProtectUtils.isProVersion() ?
                (RuStoreUtils.isRuStoreBuild() ? R.string.privacy_policy_pro_rustore : R.string.privacy_policy_pro)
                : (RuStoreUtils.isRuStoreBuild() ? R.string.privacy_policy_free_rustore : R.string.privacy_policy_free));
        privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        TextView termsOfServiceTextView = view.findViewById(R.id.terms_of_service_text_view);
        // Only two variants here, because the terms text does not depend on the pro flag.
        termsOfServiceTextView.setText(RuStoreUtils.isRuStoreBuild() ?
                R.string.terms_of_service_rustore : R.string.terms_of_service);
        termsOfServiceTextView.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }
}
