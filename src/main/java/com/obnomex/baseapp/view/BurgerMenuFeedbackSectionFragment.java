/*
 * Shows an overlay panel, opened from the burger menu, with buttons to rate the app, share it,
 * send feedback by email, open the FAQ or close the panel. One click listener compares the clicked
 * view by identity against the button fields set in onCreateView and runs the matching action. It
 * logs a tracking event for each action except closing. Opening the FAQ needs a network
 * connection; when there is none, an alert dialog built in onCreateView is shown instead.
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.logic.TrackingWrapper;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.p4p.Settings;

public class BurgerMenuFeedbackSectionFragment extends BaseFragment {

    public static final String TAG = BurgerMenuFeedbackSectionFragment.class.getSimpleName();
    protected static final String DIALOG_NO_NETWORK_TAG = "no_network_dialog";

    protected View mAppRatingBtn;
    protected View mAppShareBtn;
    protected View mFeedbackBtn;
    protected View mBackBtn;
    protected View mFAQBtn;

    protected Dialogs.GenericAlertDialog mNoNetworkDialog;

    protected LayoutInflater mLayoutInflater;

    /**
     * Dispatches by reference equality against the five button fields, so a view that is not one
     * of them does nothing; the fields are only set once onCreateView has run.
     */
    protected final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == mAppRatingBtn) {
                AppUtils.launchRateTheApp(getContext());
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_app_bewerten");
            }
            else if(v == mAppShareBtn) {
                final String url = AppUtils.getAppRatingUrl(getContext());
                // The share message resource is a format template that the rating URL fills; for a
                // template like "Get it here: %s" the message becomes that text with the URL in
                // place of %s.
                String msg = String.format(getString(R.string.burger_menu_feedback_app_share_message), url);
                AppUtils.shareContent(getContext(), getString(R.string.burger_menu_feedback_app_share_title), msg);
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_app_weiterempfehlen");
            }
            else if(v == mBackBtn) {
                // Closing removes the overlay by TAG, the same value getTagText returns, so the
                // key matches what the activity uses for this fragment.
                getMainActivity().removeOverlayFragment(BurgerMenuFeedbackSectionFragment.TAG);
            }
            else if(v == mFeedbackBtn) {
                getMainActivity().launchFeedbackEmailActivity(R.string.app_name, R.string.feedbackMailSubject, R.string.feedbackMailBodyTemplate);
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_app_feedback_senden");
            }
            else if(v == mFAQBtn) {
                // Returning early while offline skips the web view, the tracking event and closing
                // the menu together.
                if(!Settings.hasNetwork()) {
                    mNoNetworkDialog.show(getChildFragmentManager(), DIALOG_NO_NETWORK_TAG);
                    return;
                }
                getMainActivity().showInAppWebView("faqUrl");
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_app_faq");
                getMainActivity().closeMenu();
            }
        }
    };

    public static BurgerMenuFeedbackSectionFragment newInstance() {
        return new BurgerMenuFeedbackSectionFragment();
    }

    @Override
    public String getTagText() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, but the view and every button field
        // are reassigned on each onCreateView.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_burger_menu_feedback, container, false);
        mLayoutInflater = LayoutInflater.from(getContext());

        mAppRatingBtn = rootView.findViewById(R.id.burger_menu_rating_btn);
        mAppRatingBtn.setOnClickListener(mOnClickListener);

        mAppShareBtn = rootView.findViewById(R.id.burger_menu_app_share_btn);
        mAppShareBtn.setOnClickListener(mOnClickListener);

        mFeedbackBtn = rootView.findViewById(R.id.burger_menu_feedback_btn);
        mFeedbackBtn.setOnClickListener(mOnClickListener);

        mBackBtn = rootView.findViewById(R.id.burger_menu_close_btn);
        mBackBtn.setOnClickListener(mOnClickListener);

        mFAQBtn = rootView.findViewById(R.id.burger_menu_faq_btn);
        mFAQBtn.setOnClickListener(mOnClickListener);

        // The dialog is rebuilt with every new view, so its message and OK label are set before
        // any FAQ click can show it.
        mNoNetworkDialog = Dialogs.GenericAlertDialog.getInstance(null);
        mNoNetworkDialog.setMessage(getString(R.string.burger_menu_no_network_message));
        mNoNetworkDialog.setPositiveBtnName(getString(R.string.ok_label));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
