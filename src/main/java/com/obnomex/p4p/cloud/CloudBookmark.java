package com.obnomex.p4p.cloud;

import org.json.JSONObject;

/**
 * A bookmark kept in the cloud: its value is a JSON object with the type, the document group, the
 * document, the article and the time it was set.
 */
public class CloudBookmark {

	public static final String TYPE = "type";
	public static final String GROUP_ID = "groupId";
	public static final String DOCUMENT_ID = "documentId";
	public static final String ARTICLE_ID = "articleId";
	public static final String TIME = "time";

	protected final CloudKV mKV;
	protected final JSONObject mJson;

	protected CloudBookmark(CloudKV kv) {
		this.mKV = kv;
		JSONObject json;
		try {
			json = new JSONObject(kv.value());
		} catch (Exception e) {
			json = new JSONObject();
		}
		this.mJson = json;
	}

	static String keyOf(String type, int groupId, int docId, String articleId) {
		return type + "_" + groupId + "_" + docId + "_" + articleId;
	}

	public CloudKV getCloudKV() {
		return mKV;
	}

	public String getType() {
		return mJson.optString(TYPE, "");
	}

	public int getGroupId() {
		return mJson.optInt(GROUP_ID, -1);
	}

	public int getPdfDocumentId() {
		return mJson.optInt(DOCUMENT_ID, -1);
	}

	public String getArticleId() {
		return mJson.optString(ARTICLE_ID, "");
	}

	/** Deletes the bookmark; the next sync hands the delete on. */
	public void delete() {
		mKV.delete();
	}
}
