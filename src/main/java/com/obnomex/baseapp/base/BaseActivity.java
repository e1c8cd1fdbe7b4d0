package com.obnomex.baseapp.base;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.view.Dialogs;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.pdf.PdfReader;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.gui.UITask;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's activities: overlays (BaseFragments added under their tag and put on the back
 * stack under the same name), the reader start, the update question of a changed issue and the
 * in-app messages. onApplicationInitDone is called for every "evAppInitDone".
 */
public abstract class BaseActivity extends P4PActivity {

    protected static final String DIALOG_ISSUE_UPDATE_TAG = "issue_update_dialog";
    protected static final String DIALOG_HELLO_MESSAGES_TAG = "hello_messages_dialog";

    /** the fragment the back key went to last */
    protected BaseFragment mSelectedFragment;

    protected final Handler mUIHandler = new Handler(Looper.getMainLooper());

    protected final EvReceiver mAppInitReceiver = new EvReceiver() {
        @Override
        public boolean uiEvent(String event, Object data) {
            if (isFinishing() || isDestroyed()) {
                return false;
            }
            if (App.EV_APP_INIT_DONE.equalsIgnoreCase(event) && data instanceof AppState) {
                onApplicationInitDone((AppState) data);
            }
            return true;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EV.register(App.EV_APP_INIT_DONE, mAppInitReceiver);
        // An init that ended before this activity existed posted its event to no one: hand its
        // state over once the activity is set up.
        final AppState state = App.get().getState();
        if (state != null) {
            mUIHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !isDestroyed()) {
                        onApplicationInitDone(state);
                    }
                }
            });
        }
    }

    /**
     * Called on the UI thread after each init of the app (status in appState).
     */
    public void onApplicationInitDone(AppState appState) {
    }

    /* ======================== overlays ======================== */

    /**
     * Adds f into containerId under its tag and puts it on the back stack under the same name.
     *
     * @param replace   replace what the container holds instead of adding on top of it
     * @param enterAnim animation resources, 0 for none
     */
    public void addFragment(BaseFragment f, int containerId, boolean replace, int enterAnim, int exitAnim) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        if (enterAnim != 0 || exitAnim != 0) {
            t.setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim);
        }
        if (replace) {
            t.replace(containerId, f, f.getTagText());
        } else {
            t.add(containerId, f, f.getTagText());
        }
        t.addToBackStack(f.getTagText());
        t.commitAllowingStateLoss();
    }

    /**
     * @return the overlay on top of the back stack, null when there is none
     */
    public BaseFragment getTopFragment() {
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        int count = fm.getBackStackEntryCount();
        if (count == 0) {
            return null;
        }
        String name = fm.getBackStackEntryAt(count - 1).getName();
        Object top = name == null ? null : fm.findFragmentByTag(name);
        return top instanceof BaseFragment ? (BaseFragment) top : null;
    }

    /** Removes the top overlay at once. */
    public void popBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return;
        }
        if (fm.isStateSaved()) {
            fm.popBackStack();
        } else {
            fm.popBackStackImmediate();
        }
    }

    /** Removes all overlays at once. */
    public void clearBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            return;
        }
        if (fm.isStateSaved()) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    static boolean isOnBackStack(FragmentManager fm, String name) {
        for (int i = fm.getBackStackEntryCount() - 1; i >= 0; i--) {
            if (name != null && name.equals(fm.getBackStackEntryAt(i).getName())) {
                return true;
            }
        }
        return false;
    }

    /** Runs task on the UI thread after delayMillis. */
    public void runOnUIThreadDelayed(UITask task, long delayMillis) {
        mUIHandler.postDelayed(task, delayMillis);
    }

    /* ======================== reader ======================== */

    /**
     * The opener of doc's downloaded issue in the reader at the logical page pageNumber (from 0).
     */
    public PdfReader.Opener preparePdfOpener(PdfDocument doc, int pageNumber, boolean showLoadingDialog,
                                             boolean showOverlay) {
        ZipDir zipDir = App.get().getZipDirForDoc(doc);
        return PdfReader.opener(this, zipDir.getDir())
                .setPdfDocumentIds(doc.getGroupId(), doc.getId(), doc.getReleaseDateFull())
                .setStartPageIdx(pageNumber)
                .setShowLoadingDialog(showLoadingDialog)
                .setShowOverlay(showOverlay);
    }

    /**
     * Opens doc's downloaded issue in the reader at the logical page pageNumber (from 0), with the
     * page overlay shown at once when showOverlay.
     */
    public void openPdf(PdfDocument doc, int pageNumber, boolean showOverlay) {
        if (doc == null) {
            return;
        }
        preparePdfOpener(doc, pageNumber, true, showOverlay).open();
    }

    /**
     * Asks whether the newer version of a downloaded issue is to be loaded: yes removes the old
     * download and loads the issue again; no opens the downloaded version.
     */
    public void issueUpdatePopupShow(final PdfDocumentArchived doc, final ZipDir zipDir) {
        Dialogs.GenericAlertDialog dialog = Dialogs.GenericAlertDialog.getInstance(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    zipDir.delete();
                    PdfDocument current = App.get().getState() != null && App.get().getState().getPdfPlaces() != null
                            ? App.get().getState().getPdfPlaces().findDocumentById(doc.getId()) : null;
                    App.get().downloadDoc(current != null ? current : doc);
                } else {
                    openPdf(doc, 0, false);
                }
            }
        });
        dialog.setTitle(getString(R.string.issue_update_popup_title));
        dialog.setMessage(getString(R.string.issue_update_popup_msg));
        dialog.setPositiveBtnName(getString(R.string.issue_update_popup_update_btn));
        dialog.setNegativeBtnName(getString(R.string.issue_update_popup_open_btn));
        dialog.show(getSupportFragmentManager(), DIALOG_ISSUE_UPDATE_TAG);
    }

    /* ======================== feedback, messages ======================== */

    /**
     * Starts a feedback mail; the app's screens that offer one override this.
     *
     * @return whether a mail app was started
     */
    public boolean launchFeedbackEmailActivity(int feedbackType, int feedbackSubjectId, int messageTemplateId) {
        return false;
    }

    /**
     * Layout click handler: fetches the in-app messages not seen yet and shows them in a dialog
     * (nothing when there are none).
     */
    public void layoutShowNewHelloMessages(View view) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<InappMessage> pending = InappMsgService.get().loadPendingMessages();
                if (pending.isEmpty()) {
                    return;
                }
                mUIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        Bundle args = new Bundle();
                        args.putInt("dialogLayoutResId", com.obnomex.p4plib.R.layout.in_app_message_dialog2);
                        args.putParcelableArrayList("pendingMessages", new ArrayList<>(pending));
                        args.putBoolean("shouldDialogBeFullScreen", true);
                        InAppMessageDialogFragment dialog = new InAppMessageDialogFragment();
                        dialog.setArguments(args);
                        dialog.show(getSupportFragmentManager(), DIALOG_HELLO_MESSAGES_TAG);
                    }
                });
            }
        }).start();
    }
}
