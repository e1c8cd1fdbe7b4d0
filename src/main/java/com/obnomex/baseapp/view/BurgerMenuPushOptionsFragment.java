/*
 * Shows one on/off switch per push notification channel and keeps each switch in step with the
 * state stored in BatchManager. onCreateView inflates the layout and finds the views, then
 * setupView loads each switch's stored state, tags the switch with its channel type and attaches
 * one shared listener. That listener reads the tag to know which channel changed, and writes the
 * change back only when a network is available. The close button removes this overlay through the
 * main activity, using TAG to identify it.
 */
package com.obnomex.baseapp.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.logic.BatchManager;
import com.obnomex.p4p.Settings;

public class BurgerMenuPushOptionsFragment extends BaseFragment {

    public static BurgerMenuPushOptionsFragment newInstance(){
        return new BurgerMenuPushOptionsFragment();
    }

    public static final String TAG = BurgerMenuPushOptionsFragment.class.getSimpleName();

    @Override
    public String getTagText() {
        return TAG;
    }

    protected View mBackBtn;
    protected View mPushSettingsBtn;

    protected CompoundButton mInterviewChannelSwitch;
    protected CompoundButton mNewsChannelSwitch;
    protected CompoundButton mNewIssueChannelSwitch;
    protected CompoundButton mBerlinChannelSwitch;
    protected CompoundButton mLocalChannelSwitch;

    protected LayoutInflater mLayoutInflater;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance across configuration changes, but onCreateView still runs
        // again for each new view, so every view field and listener is rebound there.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_burger_menu_push_options, container, false);

        final Context context = getContext();
        mLayoutInflater = LayoutInflater.from(context);

        mBackBtn = root.findViewById(R.id.burger_menu_close_btn);
        mBackBtn.setOnClickListener(mOnClickListener);

        mPushSettingsBtn = root.findViewById(R.id.burger_push_settings_btn);
        mPushSettingsBtn.setOnClickListener(mOnClickListener);

        mInterviewChannelSwitch = root.findViewById(R.id.burger_push_switch_1);

        mNewsChannelSwitch = root.findViewById(R.id.burger_push_switch_2);

        mNewIssueChannelSwitch = root.findViewById(R.id.burger_push_switch_3);

        mBerlinChannelSwitch = root.findViewById(R.id.burger_push_switch_4);

        mLocalChannelSwitch = root.findViewById(R.id.burger_push_switch_5);

        setupView(savedInstanceState);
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

    /**
     * Each switch is set from BatchManager first and only then gets the shared listener, so these
     * initial setChecked calls do not write the same values back through setSwitchState.
     */
    protected void setupView(@Nullable Bundle savedInstanceState){
        mInterviewChannelSwitch.setChecked(
                BatchManager.INSTANCE.getSwitchState(
                        BatchManager.SWITCH_TYPES.INTERVIEWS));

        // The shared listener casts the tag back to a SWITCH_TYPES value to learn which channel
        // changed, so any switch given mChannelsSwitchListener needs such a tag.
        mInterviewChannelSwitch.setTag(BatchManager.SWITCH_TYPES.INTERVIEWS);

        mNewsChannelSwitch.setChecked(
                BatchManager.INSTANCE.getSwitchState(
                        BatchManager.SWITCH_TYPES.NEWS));

        mNewsChannelSwitch.setTag(BatchManager.SWITCH_TYPES.NEWS);

        mNewIssueChannelSwitch.setChecked(
                BatchManager.INSTANCE.getSwitchState(
                        BatchManager.SWITCH_TYPES.NEW_ISSUE));

        mNewIssueChannelSwitch.setTag(BatchManager.SWITCH_TYPES.NEW_ISSUE);

        mBerlinChannelSwitch.setChecked(
                BatchManager.INSTANCE.getSwitchState(
                        BatchManager.SWITCH_TYPES.BERLIN));

        mBerlinChannelSwitch.setTag(BatchManager.SWITCH_TYPES.BERLIN);

        mLocalChannelSwitch.setChecked(
                BatchManager.INSTANCE.getSwitchState(
                        BatchManager.SWITCH_TYPES.LOCAL));

        mLocalChannelSwitch.setTag(BatchManager.SWITCH_TYPES.LOCAL);

        mInterviewChannelSwitch.setOnCheckedChangeListener(mChannelsSwitchListener);
        mNewsChannelSwitch.setOnCheckedChangeListener(mChannelsSwitchListener);
        mNewIssueChannelSwitch.setOnCheckedChangeListener(mChannelsSwitchListener);
        mBerlinChannelSwitch.setOnCheckedChangeListener(mChannelsSwitchListener);
        mLocalChannelSwitch.setOnCheckedChangeListener(mChannelsSwitchListener);
    }

    protected final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are matched by identity against the stored view fields; the close button
            // removes this overlay by its TAG.
            if(v == mBackBtn){
                getMainActivity().removeOverlayFragment(TAG);
            }

            else if(v == mPushSettingsBtn){

            }
        }
    };

    protected final CompoundButton.OnCheckedChangeListener mChannelsSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            BatchManager.SWITCH_TYPES switchType = (BatchManager.SWITCH_TYPES) buttonView.getTag();

            // Without a network the change is not stored: toggle() flips the switch back, so it
            // keeps showing the stored state, and setSwitchState is not reached.
            if (!Settings.hasNetwork()){
                buttonView.toggle();
                return;
            }

            // With a network, the new checked state is stored for the channel that the tag names.
            BatchManager.INSTANCE.setSwitchState(switchType, isChecked);


        }
    };
}
