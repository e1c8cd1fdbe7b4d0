/*
 * Builds the settings page of the burger menu, whose buttons either open other menu sections,
 * change the saved start section, restore purchases or open the consent view. onCreateView finds
 * the buttons, wires them to one shared click listener, sets the enabled state of the two
 * start-section buttons from StartSectionManager and prepares two alert dialogs. The click
 * listener then dispatches on which view was tapped, calling into the main activity,
 * StartSectionManager, SSOManager, ConsentManager and TrackingWrapper.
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
import com.obnomex.baseapp.cmp.ConsentManager;
import com.obnomex.baseapp.logic.SSOManager;
import com.obnomex.baseapp.logic.StartSectionManager;
import com.obnomex.baseapp.logic.TrackingWrapper;
import com.obnomex.p4p.Settings;

public class BurgerMenuSettingsFragment extends BaseFragment{

    /**
     * Tags under which the alert dialogs are shown in the child fragment manager.
     */
    protected static final String DIALOG_NO_NETWORK_TAG = "no_network_dialog";
    protected static final String DIALOG_RESTORE_PURCHASES_DONE_TAG = "restore_purchases_dialog";

    public static BurgerMenuSettingsFragment newInstance(){
        return new BurgerMenuSettingsFragment();
    }

    public static final String TAG = BurgerMenuSettingsFragment.class.getSimpleName();

    @Override
    public String getTagText() {
        return TAG;
    }

    protected View mBackBtn;
    protected View mFeedbackSectionBtn;
    protected View mPushOptionsBtn;
    protected View mRestorePurchasesBtn;

    protected View mConsentBtn;

    protected View mStartEPaperBtn;
    protected View mStartOnlineBtn;

    protected LayoutInflater mLayoutInflater;
    protected Dialogs.GenericAlertDialog mNoNetworkDialog;
    protected Dialogs.GenericAlertDialog mRestorePurchaseDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the instance across configuration changes; views, listeners and dialogs are still
        // rebuilt in each onCreateView call.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_burger_menu_settings, container, false);

        mLayoutInflater = LayoutInflater.from(getContext());

        mBackBtn = root.findViewById(R.id.burger_menu_close_btn);
        mBackBtn.setOnClickListener(mOnClickListener);

        mFeedbackSectionBtn = root.findViewById(R.id.burger_menu_feedback_section_btn);
        mFeedbackSectionBtn.setOnClickListener(mOnClickListener);

        mStartEPaperBtn = root.findViewById(R.id.burger_item_start_section_epaper_btn);
        mStartEPaperBtn.setOnClickListener(mOnClickListener);

        mStartOnlineBtn = root.findViewById(R.id.burger_item_start_section_online_btn);
        mStartOnlineBtn.setOnClickListener(mOnClickListener);

        mPushOptionsBtn = root.findViewById(R.id.burger_menu_push_settings_btn);
        mPushOptionsBtn.setOnClickListener(mOnClickListener);

        // The section the app already starts with is disabled and the other one enabled, so only a
        // different section can be picked.
        setupStartSectionBtnsState(
                StartSectionManager.INSTANCE.getStartSection(getContext()));

        mRestorePurchasesBtn = root.findViewById(R.id.burger_menu_restore_btn);
        mRestorePurchasesBtn.setOnClickListener(mOnClickListener);

        mConsentBtn = root.findViewById(R.id.burger_menu_consent_btn);
        mConsentBtn.setOnClickListener(mOnClickListener);

        // Both dialogs are created anew each time the view is built, with message and OK label set
        // up front, so the click handler only has to show them.
        mNoNetworkDialog = Dialogs.GenericAlertDialog.getInstance(null);
        mNoNetworkDialog.setMessage(
                getString(R.string.burger_menu_no_network_message));
        mNoNetworkDialog.setPositiveBtnName(
                getString(R.string.ok_label));

        mRestorePurchaseDialog = Dialogs.GenericAlertDialog.getInstance(null);
        mRestorePurchaseDialog.setMessage(
                getString(R.string.burger_menu_storage_restore_purchases_done_msg));
        mRestorePurchaseDialog.setPositiveBtnName(
                getString(R.string.ok_label));

        return root;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void setupStartSectionBtnsState(StartSectionManager.MAIN_SECTIONS start_section){
        // With no saved section, both buttons keep the enabled state they have in the layout.
        if(start_section == null){
            return;
        }

        // The button of the currently selected start section is disabled
        switch (start_section){
            case E_PAPER:
                mStartEPaperBtn.setEnabled(false);
                mStartOnlineBtn.setEnabled(true);
                break;

            case ONLINE:
                mStartEPaperBtn.setEnabled(true);
                mStartOnlineBtn.setEnabled(false);
                break;
        }
    }

    protected final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == mBackBtn){
                getMainActivity().removeOverlayFragment(TAG);
            }

            else if(v == mFeedbackSectionBtn){
                // Navigation buttons open another burger section through the main activity and
                // then log a tracking event for it.
                getMainActivity().showBurgerFeedbackSection();
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_hilfe_feedback");
            }

            else if(v == mStartEPaperBtn){
                // The enabled states are swapped before saving, in the same way
                // setupStartSectionBtnsState would set them for E_PAPER, so the page stays right
                // without rereading the setting.
                mStartEPaperBtn.setEnabled(false);
                mStartOnlineBtn.setEnabled(true);

                StartSectionManager.INSTANCE.setStartSection(getContext(),
                        StartSectionManager.MAIN_SECTIONS.E_PAPER);
            }

            else if(v == mStartOnlineBtn){
                mStartEPaperBtn.setEnabled(true);
                mStartOnlineBtn.setEnabled(false);

                StartSectionManager.INSTANCE.setStartSection(getContext(),
                        StartSectionManager.MAIN_SECTIONS.ONLINE);
            }

            else if(v == mPushOptionsBtn){
                getMainActivity().showPushOptions();
                TrackingWrapper.INSTANCE.logEvent("epaper_menu_push_einstellungen");
            }

            else if(v == mRestorePurchasesBtn){
                // Restoring needs a network; without one, only the no-network dialog is shown and
                // the return skips the restore call.
                if(!Settings.hasNetwork()){
                    mNoNetworkDialog.show(
                            getChildFragmentManager(),
                            DIALOG_NO_NETWORK_TAG);

                    return;
                }

                SSOManager.INSTANCE.restoreGPPurchases();

                // The done dialog is shown as soon as restoreGPPurchases returns; nothing here
                // waits for or checks a result.
                mRestorePurchaseDialog.show(
                        getChildFragmentManager(),
                        DIALOG_RESTORE_PURCHASES_DONE_TAG
                );
            }
            else if(v == mConsentBtn){
                // The consent view is shown over the main activity by the ConsentManager
                // singleton.
                ConsentManager.get().showConsentView(getMainActivity());
            }
        }
    };
}
