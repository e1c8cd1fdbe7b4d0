package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.DataInput;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * A document as the archive knows it: the version that was downloaded (kept after the places
 * feed drops the issue), or, for an issue never downloaded, the feed's document itself.
 */
public class PdfDocumentArchived extends PdfDocument implements DateOrdered {

	protected boolean mVisible = true;

	public PdfDocumentArchived(PdfDocument doc) {
		super(doc);
	}

	protected PdfDocumentArchived() {
	}

	static PdfDocumentArchived deserializeArchived(DataInput in) throws IOException {
		PdfDocumentArchived d = new PdfDocumentArchived();
		d.mVisible = in.readBoolean();
		d.read(in);
		return d;
	}

	/** shown in archive lists */
	public boolean isVisible() {
		return mVisible;
	}

	/**
	 * true when the places feed has a newer version of this downloaded issue (a later
	 * "pdf_update" than the one downloaded)
	 */
	public boolean isUpdated() {
		App app = App.get();
		if (app == null || app.getState() == null || app.getState().getPdfPlaces() == null || mPdfUpdate == null)
			return false;
		PdfDocument current = app.getState().getPdfPlaces().findDocumentById(mId);
		return current != null && current != this && current.getPdfUpdate() != null && current.getPdfUpdate().after(mPdfUpdate);
	}

	private Calendar releaseCalendar() {
		Calendar c = Calendar.getInstance();
		c.setTime(mReleaseDateFull != null ? mReleaseDateFull : new Date(0));
		return c;
	}

	@Override
	public int getYear() {
		return releaseCalendar().get(Calendar.YEAR);
	}

	@Override
	public int getMonth() {
		return releaseCalendar().get(Calendar.MONTH);
	}

	@Override
	public long getTime() {
		return mReleaseDateFull != null ? mReleaseDateFull.getTime() : 0;
	}

	@Override
	public int getOrderIdx() {
		return mId;
	}
}
