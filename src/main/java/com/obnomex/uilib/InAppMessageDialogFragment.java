/*
 * Shows a dialog that either pages through a list of in-app messages or shows up to three HTML
 * texts (hello, update, end-of-life), switched by radio buttons. onCreate copies the layout id,
 * message list, the three strings and the full-screen flag from the arguments, and onCreateView
 * must run after it. onCreateView inflates that layout and takes the message path when the list is
 * non-empty, otherwise the hello path. In the message path the left/right listener moves
 * mCurrentInAppMsgIdx within bounds and calls showInAppMsg, which renders the current message and
 * reports it through onMessageLoaded. Each web view sends its links either to an external browser
 * or to InappBrowserActivity, depending on the static flag read while the views are built.
 */
package com.obnomex.uilib;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.p4p.InappBrowserActivity;
import com.obnomex.p4p.P4PDialogFragment;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4plib.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InAppMessageDialogFragment extends P4PDialogFragment {
    protected static final String LOG_TAG = InAppMessageDialogFragment.class.getSimpleName();
    /**
     * Static, so it applies to every instance; it is read only while views are built, so changing
     * it affects only dialogs whose views are created afterwards.
     */
    public static boolean OPENS_LINKS_IN_EXTERNAL_BROWSER = false;

    /* ======================== Fragment States =============================== */
    protected int dialogLayoutResId;
    /**
     * Stays null when the "pendingMessages" argument is absent; whether it is null or empty
     * decides which view path onCreateView takes.
     */
    protected ArrayList<InappMessage> mInAppMsgs = null;
    /**
     * A null string for any of these three texts disables and hides its radio button in the hello
     * path.
     */
    protected String updateMessage;
    protected String helloMessage;
    protected String eolMessage;
    protected View mInAppToolbar;
    protected TextView mInAppMsgPlainTextView;
    /**
     * Applied in onStart, once the dialog window exists.
     */
    protected boolean shouldDialogBeFullScreen = false;
    protected View mHelloToolbar;

    /**
     * True only for a non-null list and 0 <= index < size; with 3 messages, -1 and 3 both give
     * false, so the arrow buttons stop at either end.
     */
    protected boolean checkIsNewInAppIdxIsAvailable(int newInAppIdx) {
        if (mInAppMsgs == null)
            return false;

        if (newInAppIdx < 0 || newInAppIdx >= mInAppMsgs.size()) {
            return false;
        } else {
            return true;
        }
    }

    /* ======================== Internal Listeners ============================ */
    protected View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCloseClicked();
        }
    };

    /**
     * Default close action dismisses the dialog; subclasses can override this to change what the
     * close button does.
     */
    protected void onCloseClicked() {
        dismiss();
    }

    /* ======================== Lifecycle ===================================== */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys fall back to Bundle defaults: 0 for ints, false for booleans, null for
        // strings and lists.
        dialogLayoutResId = getArguments().getInt("dialogLayoutResId");
        mInAppMsgs = getArguments().getParcelableArrayList("pendingMessages");
        updateMessage = getArguments().getString("updateMessageString");
        helloMessage = getArguments().getString("helloMessageString");
        eolMessage = getArguments().getString("eolMessageString");
        shouldDialogBeFullScreen = getArguments().getBoolean("shouldDialogBeFullScreen");
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Getting the fragment's root view
        View mDialog = inflater.inflate(dialogLayoutResId, container, false);

        // For example, a list of 2 messages goes to the message path; a null or empty list goes to
        // the hello path.
        if (mInAppMsgs != null && mInAppMsgs.size() > 0) {
            return setOnCreateViewForInAppMsg(mDialog);
        } else {
            return setOnCreateViewForHelloMsg(mDialog);
        }
    }

    /**
     * Confirms mCurrentInAppMsg; showInAppMsg passes that same field as the argument, so both
     * refer to the same message at the call sites shown.
     */
    protected void onMessageLoaded(InappMessage inappMsg) {
        InappMsgService.get().confirmMessage(null, mCurrentInAppMsg);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not being shown as a dialog; then there is
        // no window to resize.
        if (getDialog() == null)
            return;
        if (shouldDialogBeFullScreen) {
            // Stretching the window to the full screen is done here because the dialog window is
            // available and attached at this point.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /* ======================== Hello & Update Messages ======================= */

    protected RadioButton mHelloMessageRadioButton;
    protected RadioButton mUpdateMessageRadioButton;
    protected RadioButton mEolMessageRadioButton;
    protected ImageButton mInAppMsgLeft, mInAppMsgRight;
    protected TextView mInAppMsgIndicator;
    protected WebView mHelloMessageWebView;
    protected WebView mUpdateMessageWebView;
    protected WebView mEolMessageWebView;
    protected View mCloseButton;

    /**
     * Calls with isChecked false are ignored, so only the newly checked button changes which of
     * the three web views is visible.
     */
    protected CompoundButton.OnCheckedChangeListener helloButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mHelloMessageWebView.setVisibility(View.VISIBLE);
                mUpdateMessageWebView.setVisibility(View.INVISIBLE);
                mEolMessageWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener updateButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mUpdateMessageWebView.setVisibility(View.VISIBLE);
                mHelloMessageWebView.setVisibility(View.INVISIBLE);
                mEolMessageWebView.setVisibility(View.INVISIBLE);
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener eolButtonListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mUpdateMessageWebView.setVisibility(View.INVISIBLE);
                mHelloMessageWebView.setVisibility(View.INVISIBLE);
                mEolMessageWebView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Builds the radio-button view: the hello toolbar is shown and the in-app toolbar and plain
     * text view are hidden. Each non-null text is loaded into its own web view and gets a button.
     * The first available text is selected, in the order hello, update, end-of-life.
     */
    protected View setOnCreateViewForHelloMsg(View mDialog) {
        mHelloToolbar = mDialog.findViewById(R.id.HelloMessageDialog_TopLayout);
        mInAppToolbar = mDialog.findViewById(R.id.InAppMsgToolbarLayout);

        mHelloToolbar.setVisibility(View.VISIBLE);
        mInAppToolbar.setVisibility(View.INVISIBLE);

        mInAppMsgPlainTextView = mDialog.findViewById(R.id.inAppMsgTxt);
        mInAppMsgPlainTextView.setVisibility(View.GONE);
        // Button listener for close button
        mCloseButton = mDialog.findViewById(R.id.HelloMessageDialog_CloseButton);
        mCloseButton.setOnClickListener(closeClickListener);

        // Radio buttons for web views
        mHelloMessageRadioButton = mDialog.findViewById(R.id.HelloMessageDialog_HelloButton);
        // Listeners are attached before any setChecked call below, so the initial selection
        // already runs them.
        mHelloMessageRadioButton.setOnCheckedChangeListener(helloButtonListener);
        mUpdateMessageRadioButton = mDialog.findViewById(R.id.HelloMessageDialog_UpdateButton);
        mUpdateMessageRadioButton.setOnCheckedChangeListener(updateButtonListener);
        mEolMessageRadioButton = mDialog.findViewById(R.id.HelloMessageDialog_EOLButton);
        mEolMessageRadioButton.setOnCheckedChangeListener(eolButtonListener);

        mHelloMessageWebView = mDialog.findViewById(R.id.HelloMessageDialog_HelloWebView);
        mHelloMessageWebView.setVisibility(View.INVISIBLE);
        mHelloMessageWebView.setTag(InAppMessageDialogFragment.this);
        if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
            mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
        } else {
            InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true);
        }
        mUpdateMessageWebView = mDialog.findViewById(R.id.HelloMessageDialog_UpdateWebView);
        mUpdateMessageWebView.setVisibility(View.INVISIBLE);
        mUpdateMessageWebView.setTag(InAppMessageDialogFragment.this);
        if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
            mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
        } else {
            InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true);
        }

        mEolMessageWebView = mDialog.findViewById(R.id.HelloMessageDialog_EOLWebView);

        if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
            mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
        } else {
            InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true);
        }
        mEolMessageWebView.setVisibility(View.INVISIBLE);
        mEolMessageWebView.setTag(InAppMessageDialogFragment.this);

        // Switches the three web views to software rendering on API 11 and above, where
        // setLayerType exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // setChecked fires helloButtonListener, which touches all three web views, so they must
        // already be assigned above this point.
        if (helloMessage == null)
            mHelloMessageRadioButton.setEnabled(false);
        else {
            mHelloMessageRadioButton.setChecked(true);
            mHelloMessageWebView.setVisibility(View.VISIBLE);
        }

        // Update is pre-selected only when there is no hello text; for example, a null hello text
        // with both update and end-of-life texts present checks the update button.
        if (updateMessage == null)
            mUpdateMessageRadioButton.setEnabled(false);
        else if (helloMessage == null) {
            mUpdateMessageRadioButton.setChecked(true);
            mUpdateMessageWebView.setVisibility(View.VISIBLE);
        }
        // End-of-life is pre-selected only when both other texts are null.
        if (eolMessage == null)
            mEolMessageRadioButton.setEnabled(false);
        else if (helloMessage == null && updateMessage == null) {
            mEolMessageRadioButton.setChecked(true);
            mEolMessageWebView.setVisibility(View.VISIBLE);
        }

        // Collects the buttons that stay visible, in hello, update, end-of-life order; at most
        // three are added, so their positions decide the segment backgrounds below.
        ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>(5);
        if (helloMessage == null) {
            mHelloMessageRadioButton.setVisibility(View.GONE);
        } else {
            try {
                // The HTML is sent as base64, so '#' and '%' in it need no percent-encoding for
                // loadData. UTF-8 is always supported by Java, so the catch only logs.
                String base64 = Base64.encodeToString(helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
                mHelloMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            radioButtons.add(mHelloMessageRadioButton);
        }
        if (updateMessage == null) {
            mUpdateMessageRadioButton.setVisibility(View.GONE);
        } else {
            try {
                String base64 = Base64.encodeToString(updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
                mUpdateMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            radioButtons.add(mUpdateMessageRadioButton);
        }
        if (eolMessage == null) {
            mEolMessageRadioButton.setVisibility(View.GONE);
        } else {
            try {
                String base64 = Base64.encodeToString(eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
                mEolMessageWebView.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            radioButtons.add(mEolMessageRadioButton);
        }

        // With the second layout the in-app toolbar is removed. A lone button is made invisible
        // instead of gone, so it keeps its space. The web views get transparent backgrounds.
        if (dialogLayoutResId == R.layout.in_app_message_dialog2) {
            mInAppToolbar.setVisibility(View.GONE);
            if (radioButtons.size() == 1)
                radioButtons.get(0).setVisibility(View.INVISIBLE);

            mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        } else {
            mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));

            // Picks segment shapes by button count: 2 gives left and right, 3 gives left, center
            // and right. A single button is hidden, and 0 changes nothing.
            switch (radioButtons.size()) {
                case 1:
                    radioButtons.get(0).setVisibility(View.INVISIBLE);
                    break;
                case 2:
                    radioButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left); // Left
                    radioButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_right); // Right
                    break;
                case 3:
                    radioButtons.get(0).setBackgroundResource(R.drawable.hellomessage_button_background_left); // Left
                    radioButtons.get(1).setBackgroundResource(R.drawable.hellomessage_button_background_center); // Center
                    radioButtons.get(2).setBackgroundResource(R.drawable.hellomessage_button_background_right); // Right
                    break;
            }
        }

        return mDialog;
    }

    /**
     * Builds the message view: only the hello web view and the plain text view display messages.
     * The other two web views are set up but kept GONE, and the first message is shown at once.
     */
    protected View setOnCreateViewForInAppMsg(View mDialog) {
        mHelloToolbar = mDialog.findViewById(R.id.HelloMessageDialog_TopLayout);
        mInAppToolbar = mDialog.findViewById(R.id.InAppMsgToolbarLayout);

        // Button listener for close button
        mCloseButton = mDialog.findViewById(R.id.HelloMessageDialog_CloseButton);
        mCloseButton.setOnClickListener(closeClickListener);

        mHelloMessageWebView = mDialog.findViewById(R.id.HelloMessageDialog_HelloWebView);
        mHelloMessageWebView.setVisibility(View.INVISIBLE);
        mHelloMessageWebView.setTag(InAppMessageDialogFragment.this);
        if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
            mHelloMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
        } else {
            InappBrowserActivity.attachAsLinkHandler(mHelloMessageWebView, null, true);
        }

        mUpdateMessageWebView = mDialog.findViewById(R.id.HelloMessageDialog_UpdateWebView);

        if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
            mUpdateMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
        } else {
            InappBrowserActivity.attachAsLinkHandler(mUpdateMessageWebView, null, true);
        }
        // The update web view is kept GONE here, while the plain text view below is only
        // INVISIBLE.
        mUpdateMessageWebView.setVisibility(View.GONE);
        mUpdateMessageWebView.setTag(InAppMessageDialogFragment.this);

        mEolMessageWebView = mDialog.findViewById(R.id.HelloMessageDialog_EOLWebView);
        if (OPENS_LINKS_IN_EXTERNAL_BROWSER) {
            mEolMessageWebView.setWebViewClient(new ExternalBrowserLinkOpenerWebViewClient());
        } else {
            InappBrowserActivity.attachAsLinkHandler(mEolMessageWebView, null, true);
        }
        mEolMessageWebView.setVisibility(View.GONE);
        mEolMessageWebView.setTag(InAppMessageDialogFragment.this);

        mInAppMsgPlainTextView = mDialog.findViewById(R.id.inAppMsgTxt);
        mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
        // Lets long plain-text messages scroll inside the TextView.
        mInAppMsgPlainTextView.setMovementMethod(new ScrollingMovementMethod());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mHelloMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mUpdateMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            mEolMessageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mHelloToolbar.setVisibility(View.GONE);
        // The arrows and the counter are looked up only for more than one message. With a single
        // message they stay null, and showInAppMsg touches the counter only when the size is above
        // 1.
        if (mInAppMsgs != null && mInAppMsgs.size() > 1) {
            mInAppToolbar.setVisibility(View.VISIBLE);
            mInAppMsgLeft = mDialog.findViewById(R.id.InAppMsgToolbarBtnLeft);
            mInAppMsgLeft.setOnClickListener(mInAppMsgBtnListener);
            mInAppMsgRight = mDialog.findViewById(R.id.InAppMsgToolbarBtnRight);
            mInAppMsgRight.setOnClickListener(mInAppMsgBtnListener);
            mInAppMsgIndicator = mDialog.findViewById(R.id.InAppMsgToolbarCountTxt);
        } else {
            mInAppToolbar.setVisibility(View.INVISIBLE);
        }

        // Show the first message
        mCurrentInAppMsgIdx = 0;
        if (mInAppMsgs != null && mInAppMsgs.size() > 0) {
            mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
            showInAppMsg();
        }
        if (dialogLayoutResId == R.layout.in_app_message_dialog2) {
            mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
            mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));
        } else {
            mHelloMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            mUpdateMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
            mEolMessageWebView.setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        }

        return mDialog;
    }

    /* ======================== In App Message Browsing ======================= */
    protected int mCurrentInAppMsgIdx;
    protected InappMessage mCurrentInAppMsg = null;
    /**
     * Tells the two arrow buttons apart by view identity. An index that fails the bounds check
     * leaves the current message unchanged.
     */
    protected final View.OnClickListener mInAppMsgBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mInAppMsgLeft) {
                if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx - 1)) {
                    --mCurrentInAppMsgIdx;
                    mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
                    showInAppMsg();
                }
            } else if (view == mInAppMsgRight) {
                if (checkIsNewInAppIdxIsAvailable(mCurrentInAppMsgIdx + 1)) {
                    ++mCurrentInAppMsgIdx;
                    mCurrentInAppMsg = mInAppMsgs.get(mCurrentInAppMsgIdx);
                    showInAppMsg();
                }
            }
        }
    };

    /**
     * With no message selected nothing is shown, so the view keeps its initial visibility.
     */
    protected void showInAppMsg() {
        if (mCurrentInAppMsg == null) {
            return;
        }

        if (mInAppMsgs.size() > 1) {
            // The counter is 1-based: index 1 of 3 messages reads "2 / 3".
            mInAppMsgIndicator.setText((mCurrentInAppMsgIdx + 1) + " / " + mInAppMsgs.size());
        }
        // HTML messages are rendered in the web view, all others as plain text
        if (mCurrentInAppMsg.getType().equals("HTML")) {
            mInAppMsgPlainTextView.setVisibility(View.INVISIBLE);
            mHelloMessageWebView.setVisibility(View.VISIBLE);
            try {
                // A downloaded HTML file URL is preferred; without it, the message text itself is
                // passed to loadUrl.
                String htmlMsgUrl = mCurrentInAppMsg.getDownloadedHtmlMsgFileUrl();
                if (htmlMsgUrl == null) {
                    htmlMsgUrl = mCurrentInAppMsg.getMessgeText();
                }

                mHelloMessageWebView.loadUrl(htmlMsgUrl);
                // Runs right after loadUrl starts, not when the page finishes. Any exception in
                // this block is caught and dropped, so if loadUrl throws, onMessageLoaded is
                // skipped.
                this.onMessageLoaded(mCurrentInAppMsg);
            } catch (Exception e) {
            }
        } else {
            // Non-HTML messages swap visibility the other way and set the raw text. An exception
            // here likewise skips onMessageLoaded.
            try {
                mInAppMsgPlainTextView.setVisibility(View.VISIBLE);
                mHelloMessageWebView.setVisibility(View.INVISIBLE);
                mInAppMsgPlainTextView.setText(mCurrentInAppMsg.getMessgeText());
                this.onMessageLoaded(mCurrentInAppMsg);
            } catch (Exception e) {
            }
        }
    }

    /**
     * An inner (non-static) class, so it can call the fragment's startActivity.
     */
    public class ExternalBrowserLinkOpenerWebViewClient extends P4PWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The base client gets the first chance; if it handles the URL, no external intent is
            // started.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            if (url != null) {
                try {
                    // Opens the URL with an ACTION_VIEW intent. If starting it throws, for example
                    // with no matching activity, false is returned and the WebView loads the URL
                    // itself.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (Throwable t) {
                    return false;
                }
            } else {
                return false;
            }
        }
    }
}
