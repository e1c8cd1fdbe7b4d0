/*
 * Drives the main burger menu, which switches between an e-paper section and an online section
 * according to the app state. It runs searches for the current state, shows either the SSO login
 * button or the logged-in user's mail, builds one clickable row per online menu item and opens the
 * shop and the legal pages. onCreateView looks up and wires every view, then calls
 * setupBurgerMenu, which fills them from the start section, the SSO state, the cached online items
 * and the app version. From onResume on, bus events re-run createOnlineItems, setupBurgerState or
 * setupBurgerSSOSection. mBurgerState is shared state: it picks the visible section and the search
 * path, and each state keeps its own search text.
 */
package com.obnomex.baseapp.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.baseapp.Config;
import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.events.EventAppStateChanged;
import com.obnomex.baseapp.events.EventOnlineItemsLoaded;
import com.obnomex.baseapp.events.EventOnlineMenuItemClicked;
import com.obnomex.baseapp.logic.SSOManager;
import com.obnomex.baseapp.logic.StartSectionManager;
import com.obnomex.baseapp.logic.TrackingWrapper;
import com.obnomex.baseapp.model.APP_STATE;
import com.obnomex.baseapp.model.OnlineMenuItem;
import com.obnomex.baseapp.model.OnlineMenuItemsManager;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import java.net.URLEncoder;
import java.util.List;

public class BurgerMenuFragment extends BaseFragment {

    public static final String TAG = BurgerMenuFragment.class.getSimpleName();
    protected static final String DIALOG_NO_NETWORK_TAG = "no_network_dialog";

    /**
     * Starts as E_PAPER, can be set by newInstance, and is replaced on a fresh start when the
     * start section's ordinal is 0 or 1.
     */
    protected APP_STATE  mBurgerState = APP_STATE.E_PAPER;

    protected List<OnlineMenuItem> mOnlineMenuItems;

    protected LayoutInflater mLayoutInflater;

    protected EditText mBurgerSearchEditText;
    protected View mBurgerSearchBtn;

    protected View mBurgerInfoSection;
    protected View mBurgerInfoBtn;
    protected View mBurgerInfoHideBtn;

    protected View mBurgerCloseBtn;
    protected View mBurgerFeedbackSectionBtn;

    protected View mBurgerSSOLoginBtn;
    protected View mBurgerSSOUserInfoBtn;
    protected TextView mBurgerSSOLoginUserInfoMail;

    protected View mBurgerDemoPdfBtn;
    protected View mBurgerSettingsBtn;

    protected View mBurgerStorageBtn;
    protected View mBurgerShopBtn;
    protected View mBurgerImprintBtn;
    protected View mBurgerPrivacyBtn;
    protected View mBurgerTermsBtn;

    protected ViewGroup mEPaperSection;
    protected ViewGroup mOnlineSection;
    protected View mOnlineSectionLabel;

    protected TextView mAppVerLabel;

    protected Dialogs.GenericAlertDialog mNoNetworkDialog;

    /**
     * Per-state search text that setupBurgerState writes back into the search field. Both values
     * are reset to "" by the perform*Search methods, so after a search, switching states shows an
     * empty field.
     */
    protected String mSearchWordEpaper;
    protected String mSearchWordOnline;

    /**
     * Handles every fixed button by comparing view identity; a click on a view that matches no
     * field falls through with no effect.
     */
    protected final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(v == mBurgerInfoBtn) {
                // The expand and collapse buttons toggle in pairs, so only one of the expand
                // button and the info section is visible at a time.
                mBurgerInfoBtn.setVisibility(View.GONE);
                mBurgerInfoSection.setVisibility(View.VISIBLE);
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_infos");
            }

            else if(v == mBurgerInfoHideBtn) {
                mBurgerInfoSection.setVisibility(View.GONE);
                mBurgerInfoBtn.setVisibility(View.VISIBLE);
            }

            else if(v == mBurgerCloseBtn) {
                getMainActivity().closeMenu();
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_close");
            }

            else if(v == mBurgerFeedbackSectionBtn) {
                getMainActivity().showBurgerFeedbackSection();
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_hilfe_feedback");
            }

            else if(v == mBurgerDemoPdfBtn) {
                getMainActivity().showDemoView();
                getMainActivity().closeMenu();
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_demoausgabe");
            }

            else if(v == mBurgerSettingsBtn) {
                getMainActivity().showBurgerSettings();
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_einstellungen");
            }

            else if(v == mBurgerStorageBtn) {
                getMainActivity().showBurgerStorageOptions();
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_speicher_verwalten");
            }

            else if(v == mBurgerSSOLoginBtn) {
                getMainActivity().showSSOLoginWindow();
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_anmelden");
                getMainActivity().closeMenu();
            }

            else if(v == mBurgerSearchBtn) {
                // The word is read before performSearch clears the field, so the tracking event
                // still gets the text that was typed.
                final String searchWord = mBurgerSearchEditText.getText().toString();
                performSearch(searchWord);
                AppUtils.hideKeyboard(getContext(), v);
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_search", searchWord);
                getMainActivity().closeMenu();
            }

            else if(v == mBurgerSSOUserInfoBtn) {
                getMainActivity().showBurgerUserInfo();
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_sie_sind_angemeldet");
            }

            else if(v == mBurgerImprintBtn || v == mBurgerPrivacyBtn || v == mBurgerTermsBtn) {
                // The imprint, privacy and terms buttons share one network check. The message is
                // reset here because the same dialog may still hold the online-items message set
                // by mOnOnlineItemClickListener.
                if(!Settings.hasNetwork()) {
                    mNoNetworkDialog.setMessage(getString(R.string.burger_menu_no_network_message));
                    mNoNetworkDialog.show(getChildFragmentManager(), DIALOG_NO_NETWORK_TAG);
                    return;
                }
                if(v == mBurgerImprintBtn) {
                    getMainActivity().showInAppWebView("imprintUrl");
                    TrackingWrapper.INSTANCE.logEvent("epaper_menu_impressum");
                    getMainActivity().closeMenu();
                }

                else if(v == mBurgerPrivacyBtn) {
                    getMainActivity().showInAppWebView("privacyUrl");
                    TrackingWrapper.INSTANCE.logEvent("epaper_menu_datenschutz");
                    getMainActivity().closeMenu();
                }

                else if(v == mBurgerTermsBtn) {
                    getMainActivity().showInAppWebView("termsUrl");
                    TrackingWrapper.INSTANCE.logEvent("epaper_menu_nutzungshinweise");
                    getMainActivity().closeMenu();
                }
            }

            else if(v == mBurgerShopBtn) {
                goToShop();
            }
        }
    };

    /**
     * Handles the generated online rows; each row's tag holds its OnlineMenuItem, set in
     * createOnlineItems, so the cast relies on rows being built there.
     */
    protected final View.OnClickListener mOnOnlineItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!Settings.hasNetwork()) {
                // Uses an online-specific message in the shared dialog; the legal-page branch sets
                // its own message back before showing it.
                mNoNetworkDialog.setMessage(getString(R.string.burger_menu_no_network_online_message));
                mNoNetworkDialog.show(getChildFragmentManager(), DIALOG_NO_NETWORK_TAG);
                return;
            }
            final OnlineMenuItem onlineMenuItem = (OnlineMenuItem) v.getTag();
            EV.post("evOnlineMenuItemClicked", new EventOnlineMenuItemClicked(onlineMenuItem));
            // The label is "epaper_menu_" plus the lower-cased title, so a title "Sport" gives
            // "epaper_menu_sport" and a null title gives "epaper_menu_".
            final String trackEventLabel = "epaper_menu_" + (onlineMenuItem.getTitle() != null ? onlineMenuItem.getTitle().toLowerCase() : "");
            TrackingWrapper.INSTANCE.logEvent(trackEventLabel);
            getMainActivity().closeMenu();
        }
    };

    protected final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the IME search action is consumed (true); any other action returns false, so
            // the default editor handling still applies.
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                final String searchWord = v.getText().toString();
                performSearch(searchWord);
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_search", searchWord);
                AppUtils.hideKeyboard(getContext(), v);
                getMainActivity().closeMenu();
                return true;
            }
            return false;
        }
    };

    /**
     * When the fragment is not added, the receiver returns false and touches no views. Otherwise
     * event names are matched ignoring case, and true is returned for every event, including
     * unmatched ones.
     */
    protected final EvReceiver mEvReceiver = new EvReceiver() {
        @Override
        public boolean uiEvent(String event, Object data) {
            if(!isAdded()) return false;
            if("evOnlineItemLoaded".equalsIgnoreCase(event)) {
                final EventOnlineItemsLoaded eventOnlineItemsLoaded = (EventOnlineItemsLoaded) data;
                createOnlineItems(eventOnlineItemsLoaded.getOnlineMenuItems());
            }
            else if("evAppStateChanged".equalsIgnoreCase(event)) {
                final EventAppStateChanged eventAppStateChanged = (EventAppStateChanged) data;
                setupBurgerState(eventAppStateChanged.getAppState());
            }
            else if("evDocAccessUpdated".equalsIgnoreCase(event)) {
                setupBurgerSSOSection();
            }
            return true;
        }
    };

    /**
     * The initial state applies only if setupBurgerMenu does not replace it; on a fresh start an
     * ordinal of 0 or 1 from StartSectionManager wins.
     */
    public static BurgerMenuFragment newInstance(@NonNull APP_STATE initialState) {
        final BurgerMenuFragment fragment = new BurgerMenuFragment();
        fragment.mBurgerState = initialState;
        return fragment;
    }

    protected void createOnlineItems(List<OnlineMenuItem> onlineMenuItems) {
        // A null or empty list leaves the current rows and mOnlineMenuItems as they were, instead
        // of clearing the section.
        if(onlineMenuItems == null || onlineMenuItems.size() == 0) return;
        mOnlineMenuItems = onlineMenuItems;
        // Clearing first keeps repeated load events from adding a second copy of every row.
        mOnlineSection.removeAllViews();
        for (OnlineMenuItem ommi: mOnlineMenuItems) {
            // Inflating with the section as parent gives the row its layout params; it is attached
            // explicitly by addView below.
            final View burgerItem = mLayoutInflater.inflate(R.layout.burger_item, mOnlineSection, false);
            final TextView burgerItemTitle = burgerItem.findViewById(R.id.burger_item_title);
            final ImageView burgerItemIcon = burgerItem.findViewById(R.id.burger_item_icon);
            getImageForOnlineItemOrHide(burgerItemIcon, ommi.getIconTag());
            burgerItemTitle.setText(ommi.getTitle());
            burgerItem.setTag(ommi);
            burgerItem.setClickable(true);
            burgerItem.setOnClickListener(mOnOnlineItemClickListener);
            mOnlineSection.addView(burgerItem);
        }
    }

    /**
     * Encodes the word as UTF-8 form data and appends it to the configured search URL; for
     * example, "a b" is appended as "a+b". If encoding throws, the caller gets "".
     */
    protected String createOnlineSearchUrl(String searchWord) {
        String url = "";
        try {
            searchWord = URLEncoder.encode(searchWord, "UTF-8");
            url = Config.ONLINE_MENU_SEARCH_URL + searchWord;
        }
        catch (Exception ex) {}
        return url;
    }

    /**
     * Null or empty tags hide the icon. Any other tag shows it, but only "tplus" (any case) sets a
     * drawable, so any other tag keeps the image the layout already gives the view.
     */
    protected void getImageForOnlineItemOrHide(@Nullable ImageView imageView, @Nullable String iconTag) {
        if(imageView == null) return;
        if(iconTag == null || iconTag.isEmpty()) {
            imageView.setVisibility(View.GONE);
            return;
        }

        imageView.setVisibility(View.VISIBLE);
        if("tplus".equalsIgnoreCase(iconTag)) {
            imageView.setImageResource(R.drawable.icon_t_plus);
        }
    }

    @Override
    public String getTagText() {
        return TAG;
    }


    protected void goToShop() {
        String url = "";
        try {
            url = App.get().getState().getMainJSON().getParameter("shopUrl");
        }
        catch (Exception ex) {}
        if(url == null || url.isEmpty()) {
            url = "https://shop.newspaper.example/?utm_source=app&utm_medium=app&utm_content=menu&utm_campaign=app";
        }
        if(!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
        catch (Exception ex) {}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mBurgerState and both search words across configuration
        // changes, which setupBurgerMenu relies on when savedInstanceState is not null.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_burger_menu, container, false);
        mLayoutInflater = LayoutInflater.from(getContext());

        mBurgerSearchBtn = rootView.findViewById(R.id.burger_menu_search_btn);
        mBurgerSearchBtn.setOnClickListener(mOnClickListener);

        mBurgerSearchEditText = rootView.findViewById(R.id.burger_menu_search_edit);
        mBurgerSearchEditText.setOnEditorActionListener(mOnEditorActionListener);

        mBurgerSSOLoginBtn = rootView.findViewById(R.id.burger_menu_sso_login_btn);
        mBurgerSSOLoginBtn.setOnClickListener(mOnClickListener);

        mBurgerSSOUserInfoBtn = rootView.findViewById(R.id.burger_menu_sso_user_info_btn);
        mBurgerSSOUserInfoBtn.setOnClickListener(mOnClickListener);

        mBurgerSSOLoginUserInfoMail = rootView.findViewById(R.id.burger_item_logout_account_label);

        mBurgerInfoBtn = rootView.findViewById(R.id.burger_menu_btn_info_expand);
        mBurgerInfoBtn.setOnClickListener(mOnClickListener);

        mBurgerInfoHideBtn = rootView.findViewById(R.id.burger_menu_btn_info_collapse);
        mBurgerInfoHideBtn.setOnClickListener(mOnClickListener);

        mBurgerInfoSection = rootView.findViewById(R.id.burger_menu_section_info);
        mBurgerCloseBtn = rootView.findViewById(R.id.burger_menu_close_btn);
        mBurgerCloseBtn.setOnClickListener(mOnClickListener);

        mBurgerFeedbackSectionBtn = rootView.findViewById(R.id.burger_menu_feedback_section_btn);
        mBurgerFeedbackSectionBtn.setOnClickListener(mOnClickListener);

        mBurgerDemoPdfBtn = rootView.findViewById(R.id.burger_menu_demo_pdf_btn);
        mBurgerDemoPdfBtn.setOnClickListener(mOnClickListener);

        mBurgerSettingsBtn = rootView.findViewById(R.id.burger_menu_settings_btn);
        mBurgerSettingsBtn.setOnClickListener(mOnClickListener);

        mBurgerStorageBtn = rootView.findViewById(R.id.burger_menu_storage_btn);
        mBurgerStorageBtn.setOnClickListener(mOnClickListener);

        mBurgerShopBtn = rootView.findViewById(R.id.burger_menu_tsp_shop_btn);
        mBurgerShopBtn.setOnClickListener(mOnClickListener);

        mBurgerImprintBtn = rootView.findViewById(R.id.burger_menu_imprint_btn);
        mBurgerImprintBtn.setOnClickListener(mOnClickListener);

        mBurgerPrivacyBtn = rootView.findViewById(R.id.burger_menu_privacy_btn);
        mBurgerPrivacyBtn.setOnClickListener(mOnClickListener);

        mBurgerTermsBtn = rootView.findViewById(R.id.burger_menu_terms_btn);
        mBurgerTermsBtn.setOnClickListener(mOnClickListener);

        mEPaperSection = rootView.findViewById(R.id.burger_menu_epaper_section);
        mOnlineSection = rootView.findViewById(R.id.burger_menu_online_section);
        mAppVerLabel = rootView.findViewById(R.id.burger_menu_app_ver_label);

        // Must run after every view field is looked up, because it writes to the search field, the
        // sections, the SSO views and the version label.
        setupBurgerMenu(savedInstanceState);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // All three events go to the same receiver, which tells them apart by name; updates arrive
        // only from the first resume onward.
        EV.register("evOnlineItemLoaded", mEvReceiver);
        EV.register("evAppStateChanged", mEvReceiver);
        EV.register("evDocAccessUpdated", mEvReceiver);
    }

    protected void performEPaperSearch(String searchWord) {
        // Clears the word that performSearch has just stored, so once the search is handed to the
        // activity the e-paper field starts empty again.
        mSearchWordEpaper = "";
        mBurgerSearchEditText.setText("");
        getMainActivity().performEpaperSearch(searchWord);
    }

    protected void performOnlineSearch(@Nullable String searchWord) {
        mSearchWordOnline = "";
        mBurgerSearchEditText.setText("");
        // The activity receives the full search URL, not the raw word; an encoding failure passes
        // "".
        getMainActivity().performOnlineSearch(createOnlineSearchUrl(searchWord));
    }

    protected void performSearch(@Nullable String searchWord) {
        // Only ONLINE and E_PAPER start a search; with no default branch, any other state value
        // does nothing.
        switch (mBurgerState) {
            case ONLINE: {
                mSearchWordOnline = searchWord;
                performOnlineSearch(searchWord);
                break;
            }

            case E_PAPER: {
                mSearchWordEpaper = searchWord;
                performEPaperSearch(searchWord);
                break;
            }
        }
    }

    protected void setupBurgerMenu(@Nullable Bundle savedInstanceState) {
        // One dialog instance serves both click listeners; each sets the message it needs just
        // before showing it.
        mNoNetworkDialog = Dialogs.GenericAlertDialog.getInstance(null);
        mNoNetworkDialog.setMessage(getString(R.string.burger_menu_no_network_message));
        mNoNetworkDialog.setPositiveBtnName(getString(R.string.ok_label));

        // Ensures setupBurgerState never passes null to setText, while keeping words a retained
        // instance already holds.
        if(mSearchWordEpaper == null) mSearchWordEpaper = "";
        if(mSearchWordOnline == null) mSearchWordOnline = "";

        // On restore the retained mBurgerState is kept. On a fresh start an ordinal other than 0
        // or 1, or an exception, leaves the current state unchanged.
        if(savedInstanceState == null) {
            try {
                // the first start section maps to the e-paper state, the second to the online state
                switch (StartSectionManager.INSTANCE.getStartSection(getContext()).ordinal()) {
                    case 0:
                        mBurgerState = APP_STATE.E_PAPER;
                        break;
                    case 1:
                        mBurgerState = APP_STATE.ONLINE;
                        break;
                }
            }
            catch (Exception ex) {}
        }

        // The SSO section goes first, then the state switch, so the visible section and search
        // text match mBurgerState before the cached online rows are built.
        setupBurgerSSOSection();
        setupBurgerState(mBurgerState);
        createOnlineItems(OnlineMenuItemsManager.INSTANCE.getOnlineItems());
        // The version template is filled with the full version string used for feedback.
        mAppVerLabel.setText(String.format(getString(R.string.burger_menu_app_version_template), BaseApp.get().getAppVersionFullForFeedback()));
    }

    protected void setupBurgerSSOSection() {
        // When logged in, shows the user's mail and the user-info button and hides the login
        // button; when logged out, only the visibilities are swapped back.
        if(SSOManager.INSTANCE.isUserLogged()) {
            mBurgerSSOLoginUserInfoMail.setText(SSOManager.INSTANCE.getUserMail());
            mBurgerSSOUserInfoBtn.setVisibility(View.VISIBLE);
            mBurgerSSOLoginBtn.setVisibility(View.GONE);
        }
        else {
            mBurgerSSOUserInfoBtn.setVisibility(View.GONE);
            mBurgerSSOLoginBtn.setVisibility(View.VISIBLE);
        }
    }

    protected void setupBurgerState(APP_STATE state) {
        // Stores the state first so that later searches go through the matching branch of
        // performSearch, then shows that section and restores its search text.
        mBurgerState = state;
        switch(mBurgerState) {
            case ONLINE: {
                mOnlineSection.setVisibility(View.VISIBLE);
                mEPaperSection.setVisibility(View.GONE);
                mBurgerSearchEditText.setText(mSearchWordOnline);
                break;
            }

            case E_PAPER: {
                mOnlineSection.setVisibility(View.GONE);
                mEPaperSection.setVisibility(View.VISIBLE);
                mBurgerSearchEditText.setText(mSearchWordEpaper);
                break;
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
