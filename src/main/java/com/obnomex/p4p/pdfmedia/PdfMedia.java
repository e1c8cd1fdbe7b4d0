package com.obnomex.p4p.pdfmedia;

import android.graphics.Rect;
import android.graphics.RectF;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The rich media of one downloaded issue, read from the issue directory's
 * {@value PdfMediaManager#RICH_MEDIA_FILE}:
 * <pre>
 * {"pages": 4, "media": [
 *   {"media_type": "article_json", "page": 1, "x": 0.05, "y": 0.1, "width": 0.9, "height": 0.4,
 *    "article_id": "1001-1", "article_rm_id": 1, "document_id": 1001, "category": "Politik",
 *    "content": {"title": "...", "body": "...", "image": "a.png"}},
 *   {"media_type": "blackbox", "page": 2, "x": ..., "y": ..., "width": ..., "height": ...}, ...]}
 * </pre>
 * Pages count from 1; x, y, width and height are fractions of the page's width and height.
 */
public class PdfMedia {

	public static final String TYPE_ARTICLE_JSON = "article_json";
	public static final String TYPE_ARTICLE_HTML = "article_html";
	public static final String TYPE_BLACK_BOX = "blackbox";
	public static final String TYPE_GALLERY_EMBEDDED = "gallery_embedded";

	protected final File mMediaDir;
	protected int mDocumentId = -1;
	protected final List<List<PdfMediaItem>> mPages = new ArrayList<List<PdfMediaItem>>();

	/** Reads the media of an issue directory; a directory without the file has none. */
	public PdfMedia(File mediaDir) {
		this(mediaDir, -1);
	}

	/** Reads the media of the document's issue directory. */
	public PdfMedia(File mediaDir, int documentId) {
		this.mMediaDir = mediaDir;
		this.mDocumentId = documentId;
		File f = new File(mediaDir, PdfMediaManager.RICH_MEDIA_FILE);
		if (f.isFile()) {
			try {
				parse(new JSONObject(readText(f)));
			} catch (Exception e) {
				mPages.clear();
			}
		}
	}

	private void parse(JSONObject json) throws JSONException {
		mDocumentId = json.optInt("document_id", mDocumentId);
		int pages = json.optInt("pages", 0);
		JSONArray media = json.optJSONArray("media");
		List<PdfMediaItem> items = new ArrayList<PdfMediaItem>();
		for (int i = 0; media != null && i < media.length(); i++) {
			PdfMediaItem item = createItem(media.getJSONObject(i));
			if (item.getPageNo() < 1) {
				continue;
			}
			items.add(item);
			pages = Math.max(pages, item.getPageNo());
		}
		for (int p = 0; p < pages; p++) {
			mPages.add(new ArrayList<PdfMediaItem>());
		}
		for (PdfMediaItem item : items) {
			mPages.get(item.getPageNo() - 1).add(item);
		}
	}

	protected PdfMediaItem createItem(JSONObject json) {
		String type = json.optString("media_type", "");
		if (TYPE_ARTICLE_JSON.equals(type)) {
			return new PdfArticleJson(this, json);
		} else if (TYPE_ARTICLE_HTML.equals(type)) {
			return new PdfArticleHtml(this, json);
		} else if (TYPE_BLACK_BOX.equals(type)) {
			return new PdfBlackBox(this, json);
		} else if (TYPE_GALLERY_EMBEDDED.equals(type)) {
			return new PdfGalleryEmbedded(this, json);
		}
		return new PdfMediaItem(this, json);
	}

	private static String readText(File f) throws Exception {
		InputStream in = new FileInputStream(f);
		try {
			byte[] data = new byte[(int) f.length()];
			int off = 0;
			while (off < data.length) {
				int n = in.read(data, off, data.length - off);
				if (n < 0) {
					break;
				}
				off += n;
			}
			return new String(data, 0, off, StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public File getMediaDir() {
		return mMediaDir;
	}

	public int getDocumentId() {
		return mDocumentId;
	}

	public int getPagesCount() {
		return mPages.size();
	}

	/** The media on the page (counted from 0), or null for a page the issue does not have. */
	public List<PdfMediaItem> getMediaForPage(int pageIdx) {
		if (pageIdx < 0 || pageIdx >= mPages.size()) {
			return null;
		}
		return Collections.unmodifiableList(mPages.get(pageIdx));
	}

	/** An article of this kind made from an article's JSON (as Article.getJSONObject writes it). */
	public PdfArticleJson createPdfArticleJson(JSONObject json, String articleId) {
		try {
			if (json.optString("article_id", "").isEmpty()) {
				json.put("article_id", articleId);
			}
		} catch (JSONException e) {
			// keeps the JSON as it is
		}
		return new PdfArticleJson(this, json);
	}

	/**
	 * One rich-media object on a page.
	 */
	public static class PdfMediaItem {
		protected final PdfMedia mMedia;
		protected final JSONObject mJson;
		protected final RectF mRelRect;

		protected PdfMediaItem(PdfMedia media, JSONObject json) {
			this.mMedia = media;
			this.mJson = json;
			float x = (float) json.optDouble("x", 0);
			float y = (float) json.optDouble("y", 0);
			this.mRelRect = new RectF(x, y, x + (float) json.optDouble("width", 0), y + (float) json.optDouble("height", 0));
		}

		public String getType() {
			return mJson.optString("media_type", "");
		}

		/** The page, counted from 1. */
		public int getPageNo() {
			return mJson.optInt("page", -1);
		}

		public JSONObject getItemJsonObject() {
			return mJson;
		}

		/** The item's rect on a page of the given size. */
		public RectF getOnPageRect(float pageWidth, float pageHeight) {
			return new RectF(mRelRect.left * pageWidth, mRelRect.top * pageHeight,
					mRelRect.right * pageWidth, mRelRect.bottom * pageHeight);
		}

		/**
		 * The part of the rect on the drawn page (in view coordinates) that is visible in the
		 * clip; empty when it is not visible.
		 */
		public RectF getOnScreenRect(RectF rectOnPage, Rect clipBounds) {
			RectF r = new RectF(rectOnPage);
			if (clipBounds != null && !r.intersect(clipBounds.left, clipBounds.top, clipBounds.right, clipBounds.bottom)) {
				r.setEmpty();
			}
			return r;
		}
	}

	/**
	 * An article given as JSON: its id, category or resort and its content (title, body, images).
	 */
	public static class PdfArticleJson extends PdfMediaItem {

		protected PdfArticleJson(PdfMedia media, JSONObject json) {
			super(media, json);
		}

		/** The rich-media id, unique in the issue. */
		public int getArticleRmId() {
			int id = mJson.optInt("article_rm_id", -1);
			return id != -1 ? id : getArticleStringId().hashCode();
		}

		public String getArticleStringId() {
			return mJson.optString("article_id", "");
		}

		/** The article id as a number, -1 when it is none. */
		public int getArticleId() {
			try {
				return Integer.parseInt(getArticleStringId());
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		/** The issue the media was read from, -1 when that is not known. */
		public int getDocumentId() {
			return mMedia.getDocumentId();
		}

		public String getResort() {
			String category = mJson.optString("category", "");
			return category.isEmpty() ? mJson.optString("resort", "") : category;
		}

		public JSONObject getContent() {
			return mJson.optJSONObject("content");
		}

		/** One field of the content, null when it is missing. */
		public String getContent(String key) {
			JSONObject content = getContent();
			if (content == null || content.isNull(key)) {
				return null;
			}
			return content.optString(key, null);
		}
	}

	/** An article given as an HTML page. */
	public static class PdfArticleHtml extends PdfMediaItem {
		protected PdfArticleHtml(PdfMedia media, JSONObject json) {
			super(media, json);
		}
	}

	/** An area of the page that is hidden under a box. */
	public static class PdfBlackBox extends PdfMediaItem {
		protected PdfBlackBox(PdfMedia media, JSONObject json) {
			super(media, json);
		}
	}

	/** A picture gallery shown in place on the page. */
	public static class PdfGalleryEmbedded extends PdfMediaItem {
		protected PdfGalleryEmbedded(PdfMedia media, JSONObject json) {
			super(media, json);
		}
	}
}
