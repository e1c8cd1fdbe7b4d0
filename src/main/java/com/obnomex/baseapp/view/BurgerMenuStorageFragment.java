/*
 * Lets the user choose how many downloaded documents to keep, from 1 to 30, and shows how much
 * storage the downloads use. A seek bar holds the chosen count and, as it moves, a label shows an
 * estimated size for that many documents. A background task counts the downloaded PDFs and adds up
 * the ".zips" folder sizes over the available storages, then fills two more labels. The chosen
 * count is saved to AutoDeleteManager only when the close button is tapped. While the fragment is
 * resumed the main menu stays locked; pause, back press and the close button unlock it.
 */
package com.obnomex.baseapp.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.logic.AutoDeleteManager;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.p4p.P4PStorageManager;
import com.obnomex.util.FileOp;
import com.obnomex.util.TextUtils;

import java.io.File;

public class BurgerMenuStorageFragment extends BaseFragment {
    /**
     * Estimated size per kept document: for 3 documents the label shows 3 × 16777216 = 50331648
     * bytes, formatted by formatSizeSmart.
     */
    protected static final long AVERAGE_PDF_FILE_SIZE = 16777216L;
    public static BurgerMenuStorageFragment newInstance(){
        return new BurgerMenuStorageFragment();
    }

    public static final String TAG = BurgerMenuStorageFragment.class.getSimpleName();

    @Override
    public String getTagText() {
        return TAG;
    }

    protected View mMoveToSDCardBtn;
    protected TextView mPdfCountLabel;
    protected TextView mDownloadedPdfCountLabel;
    protected TextView mDownloadedPdfsSizeOnDiskLabel;
    protected SeekBar mSeekBar;
    /**
     * The most recent task started by updateStorageState; each call replaces it with a new
     * instance.
     */
    protected BurgerMenuStorageFragment.StorageLabelsUpdateTask mStorageLabelsUpdateTask;

    protected String mStorageSettingTemplate;
    protected String mDownloadedPdfCountTemplate;
    protected String mDownloadedPdfsSizeOnDiskTemplate;

    protected View mBackBtn;

    protected Dialogs.GenericAlertDialog mNoNetworkDialog;

    protected LayoutInflater mLayoutInflater;

    protected static final String DIALOG_NO_NETWORK_TAG = "no_network_dialog";
    protected static final String DIALOG_RESTORE_PURCHASES_DONE_TAG = "restore_purchases_dialog";

    @Override
    public boolean onBackPressed() {
        // Unlocks the menu locked in onResume and returns false, so the back press is not consumed
        // here.
        getMainActivity().unlockMenu();
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_burger_menu_storage_options, container, false);
        final Context context = getContext();
        mLayoutInflater = LayoutInflater.from(context);

        mBackBtn = root.findViewById(R.id.burger_menu_close_btn);
        mBackBtn.setOnClickListener(mOnClickListener);

        mBackBtn = root.findViewById(R.id.burger_menu_close_btn);
        mBackBtn.setOnClickListener(mOnClickListener);

        mPdfCountLabel = (TextView) root.findViewById(
                        R.id.burger_item_storage_options_default_size);

        mDownloadedPdfCountLabel = root.findViewById(
                        R.id.burger_item_storage_options_downloaded_issue_number_label);


        mDownloadedPdfsSizeOnDiskLabel = root.findViewById(
                        R.id.burger_item_storage_options_downloaded_issue_size_label);

        mMoveToSDCardBtn = root.findViewById(R.id.burger_menu_storage_move_to_sd_btn);

        // The move button only appears, and only gets the click listener, when the storage manager
        // reports more than one file storage option.
        if(P4PStorageManager.get().multipleFileStorageOptionsAvailable()){
            mMoveToSDCardBtn.setVisibility(View.VISIBLE);
            mMoveToSDCardBtn.setOnClickListener(mOnClickListener);
        }
        else{
            mMoveToSDCardBtn.setVisibility(View.GONE);
        }

        mSeekBar = root.findViewById(
                        R.id.burger_item_storage_options_seek_bar);

        // The listener is attached before setupView, so the setProgress call there already runs
        // updatePdfSizeCountLabel.
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        // The templates are loaded before setupView because setProgress fires the listener, which
        // formats mStorageSettingTemplate right away.
        mStorageSettingTemplate = getString(
                        R.string.burger_menu_storage_option_default_size);

        mDownloadedPdfCountTemplate = getString(
                        R.string.burger_menu_storage_downloaded_issue_number);

        mDownloadedPdfsSizeOnDiskTemplate = getString(
                        R.string.burger_menu_storage_downloaded_issue_size);

        mNoNetworkDialog = Dialogs.GenericAlertDialog.getInstance(null);
        mNoNetworkDialog.setMessage(
                getString(R.string.burger_menu_no_network_message));
        mNoNetworkDialog.setPositiveBtnName(
                getString(R.string.ok_label));

        setupView(savedInstanceState);
        return root;
    }

    @Override
    public void onPause() {
        // Pairs with lockMenu(true) in onResume, so the menu does not stay locked once this page
        // leaves the foreground.
        getMainActivity().unlockMenu();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getMainActivity().lockMenu(true);
    }

    protected void setupView(@Nullable Bundle savedInstanceState){
        // Seek bar progress 0..29 stands for 1..30 kept documents
        mSeekBar.setMax(29);
        // The stored maximum count is shifted down by one to fit the bar: a saved count of 7 gives
        // progress 6.
        mSeekBar.setProgress(AutoDeleteManager.INSTANCE
                .getMaxDocumentCount() - 1);

        updatePdfSizeCountLabel();

        updateStorageState();
    }

    protected void updatePdfSizeCountLabel(){
        // Progress is turned back into a count with + 1; the template gets the size text first and
        // the count second, e.g. progress 4 gives 5 documents and 83886080 bytes.
        if(mSeekBar != null && mPdfCountLabel != null){
            int pdfCount = mSeekBar.getProgress() + 1;

            final String growthRate =
                    TextUtils.formatSizeSmart(
                            AVERAGE_PDF_FILE_SIZE * pdfCount
                    );

            mPdfCountLabel.setText(
                    String.format(mStorageSettingTemplate, growthRate, pdfCount)
            );
        }
    }

    protected void updateStorageState() {
        // A fragment that is not added has nothing to update, so no task is started.
        if(!isAdded()){
            return;
        }
        // An AsyncTask instance runs only once, so each refresh needs a new task.
        mStorageLabelsUpdateTask = new StorageLabelsUpdateTask();
        mStorageLabelsUpdateTask.execute(null, null, null);
    }


    protected final SeekBar.OnSeekBarChangeListener mSeekBarChangeListener
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updatePdfSizeCountLabel();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Task which counts the downloaded PDFs and measures the size of the ".zips" directory of each storage
     */
    class StorageLabelsUpdateTask extends AsyncTask<Void, Void, Void> {
        /**
         * These fields are written in doInBackground and read in onPostExecute on the UI thread,
         * which AsyncTask runs after the background work finishes.
         */
        Long totalSize = Long.valueOf(0);
        int downloadedPdfCount = 0;

        public StorageLabelsUpdateTask() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The count is read before the storage checks, so if the manager or the storage
                // list is null the count label still gets a real number while the size stays 0.
                downloadedPdfCount = AppUtils.getDownloadedPdfCount();
                totalSize = Long.valueOf(0);

                P4PStorageManager storageManager = P4PStorageManager.get();

                if(storageManager == null){
                    return null;
                }

                P4PStorageManager.Storage[] availableStorages = storageManager.getAvailableFileStorages(
                        false);

                if(availableStorages == null){
                    return null;
                }

                // Adds up the ".zips" folder under each storage root; a storage for which no stat
                // operation is created is skipped. Two storages with 100 and 250 bytes give 350.
                for(int i = 0; i < availableStorages.length; i++){
                    FileOp op = FileOp.createStat(new File(
                            availableStorages[i].getRootDir(), ".zips"));

                    if(op == null){
                        continue;
                    }

                    op.runStat();
                    totalSize = Long.valueOf(totalSize + op.getTotalSrcSize());

                    TextUtils.formatSizeToMB(totalSize);
                }

            } catch (Exception e) {
            }
            // If an exception ends the scan, the fields keep the values reached so far and
            // onPostExecute still shows them.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the task ran, so the labels are left alone
            // in that case.
            if(!isAdded()){
                return;
            }

            if(mDownloadedPdfCountLabel != null
                    && mDownloadedPdfsSizeOnDiskLabel != null){
                mDownloadedPdfCountLabel.setText(String.format(mDownloadedPdfCountTemplate,
                        downloadedPdfCount));

                mDownloadedPdfsSizeOnDiskLabel.setText(String.format(mDownloadedPdfsSizeOnDiskTemplate,
                        TextUtils.formatSizeSmart(totalSize)));
            }
        }
    }

    protected final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == mBackBtn){
                // The chosen count (progress + 1) is saved here before the menu is unlocked and
                // the overlay removed; leaving through onBackPressed does not save it.
                AutoDeleteManager.INSTANCE.saveMaxDocumentCount(mSeekBar.getProgress() + 1);

                getMainActivity().unlockMenu();
                getMainActivity().removeOverlayFragment(TAG);
            }

            else if(v == mMoveToSDCardBtn){
                // Opens the storage options dialog from P4PStorageManager over the hosting
                // activity.
                P4PStorageManager.get().showStandardStorageOptionsDialog(getActivity());
            }

        }
    };

}
