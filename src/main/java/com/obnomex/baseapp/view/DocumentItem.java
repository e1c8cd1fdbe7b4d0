package com.obnomex.baseapp.view;

import com.obnomex.p4p.model.PdfDocumentArchived;

import de.sollazo.weekliwebwidgets.services.WISBrochureDocument;

/**
 * Wraps either an archived PDF issue or a sollazo brochure. isSollazoSupplement tells which of the
 * two is set.
 */
public class DocumentItem {
	
	protected PdfDocumentArchived doc;

	protected WISBrochureDocument sollazoDocument;

	protected DocumentClickListener clickListener;

	protected CustomEditModeController editModeController;

	/**
	 * true if is primary item, false if secondary
	 */
	protected boolean isMain;

	/**
	 * defines whether the document is supplement related or not
	 */
	protected boolean isSupplement;

	public DocumentItem(boolean isMain, boolean isSupplement, PdfDocumentArchived doc, CustomEditModeController editModeController,
						DocumentClickListener clickListener) {
		this.isMain = isMain;
		this.isSupplement = isSupplement;
		this.doc = doc;
		this.editModeController = editModeController;
		this.clickListener = clickListener;
	}

	public DocumentItem(WISBrochureDocument bro, CustomEditModeController editModeController,
						DocumentClickListener clickListener) {
		// Brochure items always have a null doc and false isMain and isSupplement, so the PDF
		// cover and title rules never apply to them.
		this(false, false, null, editModeController, clickListener);
		this.sollazoDocument = bro;
	}
	
	public DocumentClickListener getClickListener() {
		return clickListener;
	}
	
	public PdfDocumentArchived getDoc() {
		return doc;
	}
	
	public CustomEditModeController getEditModeController() {
		return editModeController;
	}

	public WISBrochureDocument getSollazoDocument() {
		return sollazoDocument;
	}

	public boolean isMain() {
		return isMain;
	}
	
	public boolean isSupplement() {
		return isSupplement;
	}

	/**
	 * Checks whether a brochure is present; the isSupplement flag plays no part in choosing the
	 * sollazo path.
	 */
	public boolean isSollazoSupplement() {
		return this.sollazoDocument != null;
	}
	
}
