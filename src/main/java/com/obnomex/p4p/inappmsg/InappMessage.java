package com.obnomex.p4p.inappmsg;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

import java.io.File;

/**
 * A message the content server has for this user or device: plain text, or ("HTML") the address
 * of an HTML page, which the service downloads before the message is shown.
 */
public class InappMessage implements Parcelable {

	public static final String TYPE_HTML = "HTML";
	public static final String TYPE_TEXT = "TEXT";

	protected String mId;
	protected String mType;
	protected String mText;
	protected String mDownloadedHtmlFilePath;

	public InappMessage(JSONObject json) {
		this.mId = json.optString("id", "");
		this.mType = json.optString("type", TYPE_TEXT);
		this.mText = json.optString("text", "");
	}

	protected InappMessage(Parcel in) {
		this.mId = in.readString();
		this.mType = in.readString();
		this.mText = in.readString();
		this.mDownloadedHtmlFilePath = in.readString();
	}

	public String getId() {
		return mId;
	}

	public String getType() {
		return mType;
	}

	/** The text, or for an HTML message the address of its page. */
	public String getMessgeText() {
		return mText;
	}

	/** The file URL of the downloaded HTML page, or null when there is none. */
	public String getDownloadedHtmlMsgFileUrl() {
		if (mDownloadedHtmlFilePath == null || !new File(mDownloadedHtmlFilePath).isFile()) {
			return null;
		}
		return "file://" + mDownloadedHtmlFilePath;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mType);
		dest.writeString(mText);
		dest.writeString(mDownloadedHtmlFilePath);
	}

	public static final Creator<InappMessage> CREATOR = new Creator<InappMessage>() {
		@Override
		public InappMessage createFromParcel(Parcel in) {
			return new InappMessage(in);
		}

		@Override
		public InappMessage[] newArray(int size) {
			return new InappMessage[size];
		}
	};
}
