package de.sollazo.weekliwebwidgets.download;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import de.sollazo.weekliwebwidgets.R;

/**
 * Progress bar dialog.
 *
 */
public class WISProgressDialogFragment extends DialogFragment {

    /**
     * The tag WISFilesDownloader passes to show().
     */
    public final String PB_DIALOG_TAG = "pbDialog";

    /**
     * progressBar: progress bar.
     */
    private ProgressBar progressBar;
    /**
     * progressText: progress bar text.
     */
    private TextView progressText;
    /**
     * onFragmentListeners: add listeners to be aware of download-related notifications.
     */
    private OnProgressDialogListeners onFragmentListeners;

    /**
     * newInstance: returns a new instace of the progress bar.
     *
     * @return A new instace of the progress bar.
     */
    public static WISProgressDialogFragment newInstance() {
        return new WISProgressDialogFragment();
    }

    /**
     * getProgressBar: returns the progress bar.
     *
     * @return The progress bar.
     */
    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * onCreateView: returns the view (inflate) to show the progress bar.
     *
     * @param inflater           Inflate.
     * @param container          Container.
     * @param savedInstanceState Saved instance state.
     * @return The view (inflate) to show the progress bar.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_progress_dialog, container, false);

        // requestWindowFeature must come before the dialog's content is set, which DialogFragment
        // does after onCreateView returns.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        progressBar = root.findViewById(R.id.pbImgDownload);
        progressText = root.findViewById(R.id.tvDownloadProgress);

        TextView btCancel = root.findViewById(R.id.tvDownloadCancel);

        // The dialog is not cancelable, so this text is the only way for the user to cancel.
        btCancel.setOnClickListener(v -> {
            if (onFragmentListeners != null) {
                onFragmentListeners.onCancel();
            }
        });

        return root;
    }

    /**
     * onPause: actions when the dialog is out of focus.
     */
    @Override
    public void onPause() {
        // Called for every pause, including the one dismiss() causes. The listener decides whether
        // it counts as a pause.
        if (onFragmentListeners != null) {
            onFragmentListeners.onPause();
        }

        super.onPause();
    }

    /**
     * onStart: actions when starting the dialog.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Without a created view the listener is not called, so no downloads start.
        if (progressText == null) {
            return;
        }

        if (onFragmentListeners != null) {
            onFragmentListeners.onStart();
        }
    }

    /**
     * setMax: sets the maximum value of the progress bar.
     *
     * @param max Maximum value of the progress bar.
     */
    public void setMax(int max) {
        // Calls made before the view exists are ignored.
        if (progressBar == null) {
            return;
        }

        progressBar.setMax(max);
    }

    /**
     * setOnFragmentListeners: add listeners to be aware of download-related notifications.
     *
     * @param onFragmentListeners Listeners to be aware of download-related notifications.
     */
    public void setOnFragmentListeners(OnProgressDialogListeners onFragmentListeners) {
        this.onFragmentListeners = onFragmentListeners;
    }

    /**
     * setProgress: sets the current value of the progress bar.
     *
     * @param progress Current value of the progress bar.
     */
    public void setProgress(int progress) {
        if (progressBar == null) {
            return;
        }

        progressBar.setProgress(progress);
    }

    /**
     * setProgressText: sets text indicating progress.
     *
     * @param progress Text indicating progress.
     */
    public void setProgressText(int progress) {
        if (progressText != null) {
            progressText.setText(getString(R.string.download_percentage, progress));
        }
    }

    /**
     * OnProgressDialogListeners: add listeners to be aware of download-related notifications.
     */
    public interface OnProgressDialogListeners {
        void onStart();

        void onPause();

        void onCancel();
    }
}
