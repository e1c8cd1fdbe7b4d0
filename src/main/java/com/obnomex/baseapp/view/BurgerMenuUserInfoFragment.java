/*
 * Shows the signed-in user's name and mail, taken from SSOManager, and offers a logout.
 * onCreateView finds the views and wires both buttons to one click listener, then setupView fills
 * the two labels from string templates. Logout closes this overlay and the menu before the main
 * activity opens its SSO logout window.
 */
package com.obnomex.baseapp.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.logic.SSOManager;

public class BurgerMenuUserInfoFragment extends BaseFragment{

    public static BurgerMenuUserInfoFragment newInstance(){
        return new BurgerMenuUserInfoFragment();
    }

    public static final String TAG = BurgerMenuUserInfoFragment.class.getSimpleName();

    @Override
    public String getTagText() {
        return TAG;
    }

    protected View mBackBtn;
    protected View mLogoutBtn;

    protected TextView mTitleLabel;
    protected TextView mDescriptionLabel;

    protected LayoutInflater mLayoutInflater;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the instance across configuration changes; the labels are still filled again in
        // each onCreateView call.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_burger_menu_user_info, container, false);
        mLayoutInflater = LayoutInflater.from(getContext());

        mBackBtn = root.findViewById(R.id.burger_menu_close_btn);
        mBackBtn.setOnClickListener(mOnClickListener);

        mLogoutBtn = root.findViewById(R.id.burger_user_info_logout_btn);
        mLogoutBtn.setOnClickListener(mOnClickListener);

        mTitleLabel = root.findViewById(R.id.burger_user_info_title);

        mDescriptionLabel = root.findViewById(R.id.burger_user_info_description);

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

    protected void setupView(@Nullable Bundle savedInstanceState){
        // Each template is formatted with one value read from SSOManager when the view is built:
        // the user name for the title and the mail for the description.
        mTitleLabel.setText(String.format(getString(R.string.burger_menu_user_info_title),
                SSOManager.INSTANCE.getUserName()));

        mDescriptionLabel.setText(String.format(getString(R.string.burger_menu_user_info_description),
                SSOManager.INSTANCE.getUserMail()));
    }

    protected final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == mBackBtn){
                getMainActivity().removeOverlayFragment(TAG);
            }

            else if(v == mLogoutBtn){
                // The overlay is removed and the menu closed first, so the logout window opens
                // with neither still on screen.
                getMainActivity().removeOverlayFragment(TAG);
                getMainActivity().closeMenu();

                getMainActivity().showSSOLogoutWindow();
            }
        }
    };
}
