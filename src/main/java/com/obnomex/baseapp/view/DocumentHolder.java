package com.obnomex.baseapp.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.c1sdk.C1;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.TextUtils;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.thumbs.ThumbsManager;

import de.sollazo.weekliwebwidgets.services.WISBrochureDocument;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Binds either a PDF issue or a sollazo brochure, chosen by DocumentItem.isSollazoSupplement, and
 * refreshes itself on event-bus updates.
 */
public class DocumentHolder extends BaseViewHolder implements EvReceiver {
	
	public static final String TAG = DocumentHolder.class.getSimpleName();
	
	/**
	 * SimpleDateFormat is not thread-safe. These shared instances should only be used on one
	 * thread, such as the UI thread.
	 */
	public static final SimpleDateFormat SDF = new SimpleDateFormat("EEEE, dd.MM.yyyy",
	                                                                Locale.GERMANY);
	
	public static final SimpleDateFormat SDF_2 = new SimpleDateFormat("dd.MM.yyyy",
	                                                                  Locale.GERMANY);
	
	protected ImageView cover;
	
	/**
	 * image which overlays the cover and is used to hide it
	 */
	protected View coverOverlay;
	
	protected View deleteMarkBg;
	
	/**
	 * checkbox image within delete mark on checked state
	 */
	protected View deleteMarkImage;
	
	/**
	 * label within delete layout
	 */
	protected View deleteMarkLabel;
	
	/**
	 * icon with text within delete layout
	 */
	protected View deleteMarkLayout;
	
	protected ProgressBar downloadProgress;
	
	/**
	 * background rendered behind download progress
	 */
	protected View downloadProgressBg;
	
	protected DocumentItem documentItem;
	
	protected boolean isTabletItem;
	
	protected TextView sizeLabel;
	
	protected TextView titleLabel;
	
	/**
	 * Document name followed by its SDF_2 date, separated by a comma and a space.
	 */
	protected final String TITLE_PLACEHOLDER = "%1$s, %2$s";
	
	/**
	 * event name to which issue related zip queue infos are posted
	 */
	protected String zipDirEventName;
	
	protected ZipDir zipDir;
	
	public DocumentHolder(View v) {
		super(v);
		titleLabel = v.findViewById(R.id.kioskItemIssueTitle);
		cover = v.findViewById(R.id.kioskItemIssueCover);
		coverOverlay = v.findViewById(R.id.kioskItemIssueCoverOverlay);
		sizeLabel = v.findViewById(R.id.kioskItemIssueSizeMarkLabel);
		downloadProgress = v.findViewById(R.id.kioskItemIssueProgress);
		downloadProgressBg = v.findViewById(R.id.kioskItemIssueProgressBG);
		deleteMarkLayout = v.findViewById(R.id.kioskItemIssueDeleteLayout);
		deleteMarkBg = v.findViewById(R.id.kioskItemIssueDeleteBg);
		deleteMarkImage = v.findViewById(R.id.kioskItemIssueDeleteMark);
		deleteMarkLabel = v.findViewById(R.id.kioskItemIssueDeleteLabel);
		
		isTabletItem = v.getResources().getBoolean(R.bool.isTablet);
		// Registered once per holder. The handler rebinds only PDF items, because bindPdfDocument
		// returns early when getDoc is null.
		EV.register("evDocAccessUpdated", this);
	}

	/**
	 * activate / deactivate delete mark
	 *
	 * @param active
	 */
	protected void activeDeleteMark(boolean active) {
		if (active) {
			deleteMarkBg.setEnabled(true);
			deleteMarkImage.setEnabled(true);
			deleteMarkLabel.setEnabled(true);
		} else {
			deleteMarkBg.setEnabled(false);
			deleteMarkImage.setEnabled(false);
			deleteMarkLabel.setEnabled(false);

		}
	}

	void bindPdfDocument(DocumentItem documentItem) {
		if (documentItem == null || documentItem.getDoc() == null) return;

		this.documentItem = documentItem;
		final PdfDocument doc = this.documentItem.getDoc();
		zipDir = App.get().getZipDirForDoc(doc);
		zipDirEventName = doc.getEvQueueZipDirEvent();
		// Events posted under this name carry the doc's ZipDir and drive setupZipState.
		EV.register(zipDirEventName, this);

        // cover

		final String coverUrl = doc.getCoverUrl(documentItem.isMain() || isTabletItem);
		ThumbsManager.get().loadImage(cover.getContext().getApplicationContext(), coverUrl, doc.getCoverVersion(), cover);

        // title, configure date formatter

		if (documentItem.isSupplement()) {
			final String text = String.format(TITLE_PLACEHOLDER, doc.getName(), SDF_2.format(doc.getReleaseDateFull()));
			titleLabel.setText(text);
		} else {
			titleLabel.setText(SDF.format(doc.getReleaseDateFull()));
		}
		// size
		sizeLabel.setText(TextUtils.formatSizeToMB(doc.getPdfSize()));

		// zip state
		if (!App.get().abo().hasDocAccess(doc)) {
			setStateBuy();
		} else {
			setupZipState(zipDir);
		}

		// Must run after setupZipState, because setupEditMode reads zipDir to decide whether to
		// show the delete mark.
		if (this.documentItem.getEditModeController() != null)
			setupEditMode(this.documentItem.getEditModeController().isEditMode(), this.documentItem.getEditModeController().isMarked(doc));

	}
	
	public DocumentItem getDocumentItem() {
		return documentItem;
	}

	@Override
	public void onClick(View v) {
		CustomEditModeController editModeController = documentItem.getEditModeController();
		if (editModeController != null && editModeController.isEditMode()) {
			// Marks are keyed by the document object itself. bindSollazoDocument and
			// bindPdfDocument must query isMarked with that same object.
			if (documentItem.isSollazoSupplement()) {
				// add/remove from delete list
				setupEditMode(true, editModeController.toggleMark(documentItem.getSollazoDocument()));
			}
			else {
				// add/remove from delete list
				setupEditMode(true, editModeController.toggleMark(documentItem.getDoc()));
			}
		} else {
			// notify click listener
			if (documentItem.getClickListener() != null) {
				documentItem.getClickListener().onDocumentClick(this);
			}
		}
		// Tracked on every click, including mark toggles made in edit mode.
		C1.get().trackEvent("epaper");
	}

	/**
	 * set view state for abo
	 */
	protected void setStateBuy() {
		coverOverlay.setVisibility(View.INVISIBLE);
	}

	/**
	 * set active progress download view state
	 */
	protected void setStateDownloading() {
		coverOverlay.setVisibility(View.VISIBLE);
		downloadProgress.setVisibility(View.VISIBLE);
		downloadProgressBg.setVisibility(View.VISIBLE);
	}

	/**
	 * set inactive progress, file can be opened view state
	 */
	protected void setStateReady() {
		coverOverlay.setVisibility(View.INVISIBLE);
	}

	/**
	 * file ready to be downloaded / empty state
	 */
	protected void setStateToDownload() {
		coverOverlay.setVisibility(View.VISIBLE);
		downloadProgress.setVisibility(View.INVISIBLE);
		downloadProgressBg.setVisibility(View.INVISIBLE);
	}

	/**
	 * @param isEditMode
	 * @param isMarked
	 */
	protected void setupEditMode(boolean isEditMode, boolean isMarked) {
		// The delete mark is shown only for issues with status 1 to 3, or for brochures. The
		// mark's enabled state is applied either way.
		if (isEditMode && (zipDirReady() || documentItem.isSollazoSupplement())) {
			deleteMarkLayout.setVisibility(View.VISIBLE);
		} else {
			deleteMarkLayout.setVisibility(View.INVISIBLE);
		}
		activeDeleteMark(isMarked);
	}

	@Override
	public void setupView(Object item) {
		if (!(item instanceof DocumentItem)) return;

		DocumentItem docItem = (DocumentItem) item;
		if (docItem.isSollazoSupplement()) {
			bindSollazoDocument(docItem);
		} else {
			bindPdfDocument(docItem);
		}
	}

	void bindSollazoDocument(DocumentItem documentItem) {
		if (documentItem == null || documentItem.getSollazoDocument() == null) return;

		this.documentItem = documentItem;
		final WISBrochureDocument doc = this.documentItem.getSollazoDocument();
		zipDir = null;
		zipDirEventName = null;
		// Assumes at least one page; an empty page list throws. The local path doubles as the
		// cache version key.
		final String coverPath = doc.getPages().get(0).getImageLocal();

		// cover
		ThumbsManager.get().loadImage(cover.getContext().getApplicationContext(), coverPath, coverPath, cover);

		// title, configure date formatter
		try {
			// Uses the first 10 characters as yyyy-MM-dd. A short or unparsable value clears the
			// title text.
			final Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.GERMANY).parse(doc.getValidFrom().substring(0, 10));
			titleLabel.setText(SDF.format(date));
		} catch (Exception e) {
			titleLabel.setText("");
		}


		// Brochures have no download state and are always shown as ready.
		setStateReady();

		if (this.documentItem.getEditModeController() != null)
			setupEditMode(this.documentItem.getEditModeController().isEditMode(), this.documentItem.getEditModeController().isMarked(this.documentItem.getSollazoDocument()));
	}

	/**
	 * sets up download progress for the associated doc based on status value
	 *
	 * @param zip
	 */
	protected void setupZipState(ZipDir zip) {
		zipDir = zip;
		if (zipDir == null) {
			setStateToDownload();
			return;
		}
		// 0 means not downloaded, 1 and 2 mean in progress, and 3 means complete. Any other status
		// leaves the views unchanged.
		switch (zipDir.getStatus()) {
			case ZipDir.STATUS_NONE:
				setStateToDownload();
				break;
			case ZipDir.STATUS_RUNNING:
			case ZipDir.STATUS_QUEUED:
				setStateDownloading();
				final ZipDownload task = zipDir.getDownloadTask();
				if (task == null) {
					// download hasn't started
					downloadProgress.setProgress(0);
					// Progress 0 out of 1000 shows an empty bar until a task exists.
					downloadProgress.setMax(1000);
				} else {
					downloadProgress.setMax(task.getProgressMax());
					downloadProgress.setProgress(task.getProgress());
				}
				break;
			case ZipDir.STATUS_READY:
				// Fills the bar completely (100 of 100).
				downloadProgress.setMax(100);
				downloadProgress.setProgress(100);

				// in order to render progress with full status before hiding it, we delay the update on view
				coverOverlay.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						setStateReady();
					}
				}, 50);
				break;
		}
	}

	@Override
	public boolean uiEvent(String event, Object obj) {
		if (event.equals(zipDirEventName)) {
			// The cast assumes this event always carries a ZipDir.
			zipDir = (ZipDir) obj;
			setupZipState(zipDir);
			return true;
		} else if ("evAutoDeleteEvent".equalsIgnoreCase(event)) {
			if (zipDir != null) {
				try {
					setupZipState(zipDir);
				} catch (Exception e) {
					// ignore
				}
			}
		} else if ("evDocAccessUpdated".equalsIgnoreCase(event)) {
			// Sollazo items and a holder that was never bound fall through the early return in
			// bindPdfDocument.
			bindPdfDocument(documentItem); // reuse document
		}
		// Every event is reported as handled, including unrecognised ones.
		return true;
	}

	/**
	 * check if the associated zip dir is queued, downloading or completed, used to check current delete status
	 *
	 * @return
	 */
	protected boolean zipDirReady() {
		if (zipDir == null) return false;

		final int status = zipDir.getStatus();
		// Queued, downloading or complete all count as deletable. Status 0 and any other value do
		// not.
		if (status == ZipDir.STATUS_READY || status == ZipDir.STATUS_QUEUED || status == ZipDir.STATUS_RUNNING) {
			return true;
		} else {
			return false;
		}
	}
	
}
