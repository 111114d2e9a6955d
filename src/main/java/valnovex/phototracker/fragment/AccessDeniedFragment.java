/*
 * Screen shown when the app's access is denied. It offers store links, an appeal e-mail and a "try
 * again" action. Try again checks connectivity, starts a modal spinner, and asks
 * RequestBackendHelper for the current access state. When that request completes, the stored flag
 * in Settings decides whether the host activity is finished. The spinner is stopped on both the
 * completion and the failure callback, so the screen never stays blocked.
 */
package valnovex.phototracker.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.List;

import valnovex.phototracker.ConnectivityStatus;
import valnovex.phototracker.EMailTrackHelper;
import valnovex.phototracker.R;
import valnovex.phototracker.RequestBackendHelper;
import valnovex.phototracker.Settings;
import valnovex.phototracker.backend.UploadTrackPhotoSupport;
import valnovex.phototracker.database.CurrentUser;
import valnovex.phototracker.model.TrackComment;
import valnovex.phototracker.model.TrackLike;
import valnovex.phototracker.model.TrackPhotoLike;
import valnovex.phototracker.others.OnTaskFinished;
import valnovex.phototracker.utils.BaseFragment;
import valnovex.phototracker.utils.ProtectUtils;
import valnovex.phototracker.utils.SpinnerProgress;
import valnovex.phototracker.utils.StringUtils;
import valnovex.phototracker.utils.Utils;

public class AccessDeniedFragment extends BaseFragment {

    private static final String TAG = "AccessDeniedFragment";

    /**
     * Overrides the base-class back-press hook and always reports false for this screen.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    public static AccessDeniedFragment newInstance() {
        return new AccessDeniedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_access_denied, container, false);

        ImageView appProImageView = view.findViewById(R.id.app_pro_image);
        appProImageView.setVisibility(ProtectUtils.isProVersion() ? View.VISIBLE : View.GONE);

        // Each store frame follows the same pattern. It waits for an activity from
        // getAvailableActivity, then opens a link taken from a string resource with
        // startWebLinkNoException.
        ViewGroup playMarketFrame = view.findViewById(R.id.play_market_frame);
        playMarketFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        ProtectUtils.startWebLinkNoException(getString(R.string.app_play_market_link_free), activity);
                    }
                });
            }
        });

        ViewGroup amazonFrame = view.findViewById(R.id.amazon_frame);
        amazonFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        ProtectUtils.startAmazonLink("com.example.phototracker", activity);
                    }
                });
            }
        });

        ViewGroup huaweiFrame = view.findViewById(R.id.huawei_frame);
        huaweiFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        ProtectUtils.startWebLinkNoException(getString(R.string.app_huawei_free_link), activity);
                    }
                });
            }
        });

        ViewGroup nashStoreFrame = view.findViewById(R.id.nashstore_frame);
        nashStoreFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        ProtectUtils.startWebLinkNoException(getString(R.string.app_nashstore_free_link), activity);
                    }
                });
            }
        });

        ViewGroup ruStoreFrame = view.findViewById(R.id.rustore_frame);
        ruStoreFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(FragmentActivity activity) {
                        ProtectUtils.startWebLinkNoException(getString(R.string.app_rustore_free_link), activity);
                    }
                });
            }
        });

        TextView appUserVoiceTextView = view.findViewById(R.id.app_email_text_view);
        appUserVoiceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If no user is signed in, the tap does nothing and no e-mail is prepared.
                if (Utils.isNull(CurrentUser.get(getContext()).getCurrentUser()))
                    return;

                StringBuilder sbSubject = new StringBuilder();
                String subjectSuffixTitle;
                // The legal-pro test comes first, so it wins when both pro tests are true. A pro
                // build that fails the legal check gets pro_illegal_suffix, and a free build gets
                // an empty suffix.
                if (ProtectUtils.isProLegalVersion(getContext())) {
                    subjectSuffixTitle = getString(R.string.pro_suffix);
                } else if (ProtectUtils.isProVersion()) {
                    subjectSuffixTitle = getString(R.string.pro_illegal_suffix);
                } else {
                    subjectSuffixTitle = StringUtils.EMPTY_STRING;
                }
                // Subject = email_title formatted with the suffix, then ". ", then appeal_title.
                // For a free build, email_title is formatted with an empty argument.
                sbSubject.append(getString(R.string.email_title, subjectSuffixTitle))
                        .append(". ")
                        .append(getString(R.string.appeal_title));
                String subject = sbSubject.toString();
                EMailTrackHelper.sendEMail(subject, getContext());
            }
        });

        ViewGroup tryAgainFrame = view.findViewById(R.id.try_again_frame);
        tryAgainFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getAvailableActivity(new ActivityEnabledListener() {
                    @Override
                    public void onActivityEnabled(final FragmentActivity activity) {
                        // Returns early when there is no connection, before any spinner is
                        // started, so nothing is left to stop.
                        if (!ConnectivityStatus.isConnectedWithMessage(getContext()))
                            return;

                        // Started before the request. Every callback that can end the request has
                        // to call stop() on this instance.
                        SpinnerProgress spinnerProgress =
                                SpinnerProgress.newInstanceAndStart(R.string.backend_progress_message_modal, activity);

                        // Only onTaskCompleted and onTaskFailed do any work. The comment and like
                        // callbacks of OnTaskFinished are left empty.
                        RequestBackendHelper.requestAccessDeniedState(getContext(), new OnTaskFinished() {
                            @Override
                            public void onTaskCompleted(UploadTrackPhotoSupport result) {
                                // The decision uses the stored flag in Settings, and the result
                                // argument is ignored. The activity is finished only when access
                                // is no longer denied. Otherwise the user stays on this screen and
                                // can try again.
                                if (!Settings.get(getContext()).isAccessDenied()) {
                                    activity.finish();
                                }
                                spinnerProgress.stop();
                            }

                            @Override
                            public void onTaskGetCommentsCompleted(List<TrackComment> trackComments) {
                            }

                            @Override
                            public void onTaskGetLikesCompleted(List<TrackLike> trackLikes) {
                            }

                            @Override
                            public void onTaskGetPhotoLikesCompleted(List<TrackPhotoLike> trackPhotoLikes) {
                            }

                            @Override
                            public void onTaskFailed(String reason) {
                                // On failure the spinner is simply stopped. The screen stays, and
                                // another tap repeats the whole check.
                                spinnerProgress.stop();
                            }

                        });
                    }
                });
            }
        });

        return view;
    }
}
