/*
 * Represents one article of a PDF issue: its id, issue id, page, category and JSON content. It can
 * be built from JSON, from a file, from media metadata, from a binary stream or from a Parcel. A
 * missing category, title or text is fetched lazily from the issue's media through ArticleManager.
 * The issue document is resolved lazily from the app state or the archive and is held only weakly.
 * The release date, cached from the document, drives the DateOrdered calendar getters and the
 * newest-first ordering of compareTo, and save and the DataInputStream constructor form a
 * versioned binary format that writeToParcel and the Parcel constructor mirror for parcels.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Article implements Comparable<Article>, Parcelable, DateOrdered {
	/**
	 * Keys of the short JSON form that getJSONObject writes and the File constructor reads back.
	 */
	public static final String ARTICLE_ID = "article_id";
	public static final String ARTICLE_ISSUE_ID = "document_id";
	public static final String ARTICLE_PAGE_ID = "page";
	public static final String ARTICLE_GROUP_ID = "pdf_place_id";
	public static final String ARTICLE_ISSUE_RELEASE_DATE = "pdfReleaseDate";
	public static final String ARTICLE_PDFGROUP_NAME = "pdfGroupName";

	/**
	 * Keys inside the content object and the surrounding article JSON; RESORT_ID is the fallback
	 * whenever CATEGORY_ID gives an empty string.
	 */
	public static final String TITLE_ID = "title";
	public static final String TEXT_ID = "body";
	public static final String CATEGORY_ID = "category";
	public static final String RESORT_ID = "resort";
	public static final String IMAGE_ID = "image";
	public static final String IMAGE_ID_2 = "image_1";
	public static final String CONTENT_ID = "content";
	/**
	 * Id used when a JSON source has no article id or a file can't be read.
	 */
	public static final String DEFAULT_ID = "-1";
	public static final String TAG = Article.class.getSimpleName();

	private String articleId;
	private int pdfDocumentId;
	private int page;
	private String category;
	private JSONObject content;
	/**
	 * Both references are weak, so an article never keeps its document or theme alive;
	 * getPdfDocument fills the document reference on first use.
	 */
	private WeakReference<PdfDocument> pdfDocumentRef = null;
	private WeakReference<Theme> themeRef = null;


	/**
	 * Reads the id and issue id from the long keys articleId and issueId, each defaulting to -1;
	 * loadContent may then overwrite page with the content object's own page value.
	 */
	public Article(JSONObject jsonObject, Theme theme		) {
		super();
		this.themeRef = new WeakReference<Theme>(theme);
		this.pdfDocumentRef = null;
		this.articleId = jsonObject.optString(ARTICLE_LONG_ID, DEFAULT_ID);
		this.pdfDocumentId = jsonObject.optInt(ARTICLE_LONG_ISSUE_ID, -1);
		this.page = jsonObject.optInt(ARTICLE_LONG_PAGE_ID, -1);
		this.category = null;
		this.content = null;
		loadContent(jsonObject);
	}
	
	/**
	 * Reads one JSON string stored with writeUTF and takes the id from the short key article_id.
	 * On any read or parse failure the id becomes DEFAULT_ID and the constructor returns early,
	 * leaving page and issue id at 0 and category and content null.
	 */
	public Article(File f) {
		super();
		this.themeRef = new WeakReference<Theme>(null);
		this.pdfDocumentRef = null;
		JSONObject jsonObject = null;
		DataInputStream dis = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
			dis = new DataInputStream(fis);
			String jsonstring = dis.readUTF();
			jsonObject = new JSONObject(jsonstring);
			this.articleId = jsonObject.optString(ARTICLE_ID, DEFAULT_ID);
		} catch (Throwable t) {
			this.articleId = DEFAULT_ID;
		} finally {
			try {
				fis.close();
			} catch (Throwable t) {						
			}
			try {
				dis.close();
			} catch (Throwable t) {						
			}
		}
		if (jsonObject == null) {
			return;
		}
		this.pdfDocumentId = jsonObject.optInt(ARTICLE_ISSUE_ID, -1);
		this.page = jsonObject.optInt(ARTICLE_PAGE_ID, -1);
		this.category = null;
		this.content = null;
		loadContent(jsonObject);
	}

	/**
	 * Builds an article for the given issue from media metadata; content and category come
	 * straight from the media item.
	 */
	public Article(PdfMedia.PdfArticleJson ja, int docId) {
		super();
		this.themeRef = null;
		this.pdfDocumentRef = null;
		this.articleId = ja.getArticleStringId();
		this.page = ja.getPageNo();
		this.pdfDocumentId = docId;
		this.category = null;
		this.content = null;
		loadFromArticleJson(ja);
	}

	/**
	 * Returns false only for a null item; otherwise content and category are replaced even when
	 * the item yields empty values.
	 */
	private boolean loadFromArticleJson(PdfMedia.PdfArticleJson ja) {
		if (ja == null) {
			return false;
		}
		this.content = ja.getContent();
		this.category = ja.getItemJsonObject().optString(CATEGORY_ID);
		if (category.isEmpty()) {
			category = ja.getItemJsonObject().optString(RESORT_ID);
		}
		return true;
	}

	/**
	 * Tries articleId first and falls back to article_id only when the first yields DEFAULT_ID.
	 * Unlike loadContent, a missing content object throws JSONException here, and a missing page
	 * gives 0 instead of -1.
	 */
	public Article(String jsonString, int pdfDocumentId ) throws JSONException {
		super();
		this.themeRef = null;
		this.pdfDocumentRef = null;
		JSONObject jsonobject = new JSONObject(jsonString);
		this.articleId = jsonobject.optString(ARTICLE_LONG_ID, DEFAULT_ID);
		if (articleId.equals(DEFAULT_ID)) {
			this.articleId = jsonobject.optString(ARTICLE_ID, DEFAULT_ID);
		}
		this.page = jsonobject.optInt(ARTICLE_LONG_PAGE_ID);
		this.pdfDocumentId = pdfDocumentId;
		this.content = jsonobject.<JSONObject>getJSONObject(CONTENT_ID);
		this.category = jsonobject.optString(CATEGORY_ID);
		if (category.isEmpty()) {
			category = jsonobject.optString(RESORT_ID);
		}
	}
	
	public static final String ARTICLE_LONG_ID = "articleId";
	public static final String ARTICLE_LONG_ISSUE_ID = "issueId";
	public static final String ARTICLE_LONG_PAGE_ID = "page";

	private Date releaseDate = null;
	private int documentGroupId = -1;

	/**
	 * Reads the format written by save. Version 1 stored the id as an int, so 42 becomes the
	 * string "42". Versions below 3 carry no release date or group id, which then stay null and
	 * -1, and a stored Long.MIN_VALUE means no date was known.
	 */
	public Article(DataInputStream in) throws IOException, ParseException, JSONException {
		int version = in.readInt();
		if (version > 1) {
			this.articleId = in.readUTF();
		}
		else {
			//legacy:
			int article_id = in.readInt();
			this.articleId = Integer.toString(article_id);
		}
		this.page = in.readInt();
		this.pdfDocumentId = in.readInt();

		this.category = in.readUTF();
		this.content = new JSONObject(in.readUTF());
		if (version > 2) {
			long datetime = in.readLong();
			if (datetime != Long.MIN_VALUE) {
				this.releaseDate = new Date(datetime);
			}
			this.documentGroupId = in.readInt();
		}
	}
	

	/**
	 * Bare article with no content; category, title and text are fetched from the issue's media on
	 * first request.
	 */
	public Article(String articleId, int pdfDocumentId, int page) {
		super();
		this.themeRef = null;
		this.pdfDocumentRef = null;
		this.pdfDocumentId = pdfDocumentId;
		this.articleId = articleId;
		this.page = page;
		this.category = null;
		this.content = null;
	}
	/**
	 * Returns false when ArticleManager has no media for this article's document, leaving the
	 * fields untouched.
	 */
	private boolean fetchAndLoadContent() {
		PdfDocument doc = getPdfDocument();
		PdfMedia media = ArticleManager.get().getMediaForPdfDocument(doc);
		if (media != null) {
			return loadContent(media);
		}
		else {
			return false;
		}
	}
	
	public boolean loadContent(PdfMedia pa) {
		if (pa == null) {
			return false;
		}
		// Media pages are indexed from zero while page counts from one, so an article on page 3
		// searches index 2.
		List<PdfMedia.PdfMediaItem> pmi = pa.getMediaForPage(getPage() - 1);
		if (pmi == null) {
			return false;
		}
		// Only article items whose string id equals this article's id count; the first match wins
		// and other media types are skipped.
		Iterator<PdfMedia.PdfMediaItem> it = pmi.iterator();
		PdfMedia.PdfMediaItem pmi_item;
		while (it.hasNext()) {
			pmi_item = it.next();
			if (pmi_item instanceof PdfMedia.PdfArticleJson) {
				if (((PdfMedia.PdfArticleJson)pmi_item).getArticleStringId().equals(getArticleId())) {
					return loadFromArticleJson(((PdfMedia.PdfArticleJson)pmi_item));
				}
			}
		}
		return false;
	}

	/**
	 * Returns true for any non-null input, even when the content object is missing.
	 */
	public boolean loadContent(JSONObject jsonObject) {
		if (jsonObject == null) {
			return false;
		}
		else {
			this.content = jsonObject.<JSONObject>optJSONObject(CONTENT_ID);
			this.category = jsonObject.optString(CATEGORY_ID);
			if (category.isEmpty()) {
				category = jsonObject.optString(RESORT_ID);
			}
			// The content's own page value replaces the field; if content has no page key the
			// field becomes -1.
			if (this.content != null) {
				page = this.content.optInt("page", -1);
			}
			return true;
		}
	}

	public String getArticleId() {
		return articleId;
	}

	public String getCategory() {
		// Only a null category triggers a fetch; an empty string from an earlier load is returned
		// as is.
		if (this.category == null) {
			fetchAndLoadContent();
		}
		return category;
	}

	public JSONObject getContent() {
		return content;
	}

	/**
	 * Returns any content value in its string form, or an empty string when content or the key is
	 * missing.
	 */
	public String getContent(String key) {
		if (this.content == null) {
			return "";
		}
		Object value = this.content.opt(key);
		return value != null ? value.toString() : "";
	}

	public int getDocumentGroupId() {
		return this.documentGroupId;
	}

	public void setDocumentGroupId(int documentGroupId) {
		this.documentGroupId = documentGroupId;
	}

	/**
	 * Caches the document's release date once found; an exception, for example from an unresolved
	 * document, leaves it null so the next call tries again.
	 */
	public Date getDocumentReleaseDate() {
		if (releaseDate == null) {
			try {
				releaseDate = this.getPdfDocument().getReleaseDateFull();
			} catch (Exception e) {
			}
		}
		return releaseDate;
	}

	/**
	 * Tries image and then image_1. Without a resolved document, the group segment of the URL is
	 * left empty.
	 */
	public String getImageUrl() {
		if (this.content == null) {
			return "";
		}

		String image_filename = this.content.optString(IMAGE_ID, "");
		if (image_filename.isEmpty()) {
			image_filename = this.content.optString(IMAGE_ID_2, "");
		}
		if (image_filename.isEmpty()) {
			return "";
		}

		PdfDocument pdfDocument = this.getPdfDocument();
		return String.format(C.get.BASE_URL + "/pdf/company/%s/pdfplace/%s/richmedia/%s/%s/image/thumb/%s", C.get.COMPANY_ID, pdfDocument != null ? pdfDocument.getGroupId() : "", getPdfDocumentId(), getPage(), image_filename);
	}

	/**
	 * Short JSON form with zero geometry that marks itself as article_json media; its keys match
	 * those the File constructor reads. Failures while putting values are swallowed, which can
	 * yield a partial object.
	 */
	public JSONObject getJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
		jsonObject.put("media_type", "article_json");
			jsonObject.put("width", 0);
			jsonObject.put("height", 0);
			jsonObject.put("x", 0);
			jsonObject.put("y", 0);
			jsonObject.put(ARTICLE_ID, articleId);
			jsonObject.put(ARTICLE_ISSUE_ID, pdfDocumentId);
			jsonObject.put(ARTICLE_PAGE_ID, page);
			jsonObject.put(CATEGORY_ID, category);
			jsonObject.put(CONTENT_ID, content);
		} catch (Throwable t) {};
		return jsonObject;
	}

	@Override
	public int getMonth() {
		return releaseCalendar().get(Calendar.MONTH);
	}

	@Override
	public int getOrderIdx() {
		return this.pdfDocumentId;
	}

	public int getPage() {
		return page;
	}

	/**
	 * Looks up the document in the app's PDF places first and then in the archive. If the app
	 * state isn't ready, the reference stays null and a later call tries again. Once a reference
	 * is stored, even one to a missing document, it is kept and then returns null after its
	 * document is garbage collected. An id of -1 never resolves.
	 */
	public PdfDocument getPdfDocument() {
		if (this.pdfDocumentRef == null  && this.pdfDocumentId != -1) {
			if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
				PdfDocument docFound = App.get().getState().getPdfPlaces().findDocumentById(this.pdfDocumentId);
				if (docFound == null) {
					if (App.get().archive() != null) {
						docFound = App.get().archive().getDocument(this.pdfDocumentId);
					}
				}
				this.pdfDocumentRef = new WeakReference<>(docFound);
			}
			else {
				this.pdfDocumentRef = null;
			}
		}
		if (this.pdfDocumentRef == null || this.pdfDocumentRef.get() == null) {
			return null;
		} else {
			return this.pdfDocumentRef.get();
		}
	}
	
	public int getPdfDocumentId() {
		return pdfDocumentId;
	}

	/**
	 * Filled once by releaseCalendar, so it keeps the date known at first use even if releaseDate
	 * is set later.
	 */
	Calendar calendar = null;

	/**
	 * Without a release date the calendar is set to Long.MIN_VALUE milliseconds, so year, month
	 * and time report that extreme past instead of failing.
	 */
	private Calendar releaseCalendar() {
		if (this.calendar == null) {
			calendar = Calendar.getInstance();
			Date date = this.getDocumentReleaseDate();
			if (date == null) {
				date = new Date(Long.MIN_VALUE);
			}
			this.calendar.setTime(date);
		}
		return this.calendar;
	}

	/**
	 * Returns null when content can't be loaded, and an empty string when content has no body key.
	 */
	public String getText() {
		if (this.content == null) {
			fetchAndLoadContent();
		}
		if (this.content == null) {
			return null;
		}
		else {
			return this.content.optString(TEXT_ID);
		}
	}
	
	public Theme getTheme() {
		if (this.themeRef == null || this.themeRef.get() == null) {
			return null;
		}
		else {
			return this.themeRef.get();
		}
	}

	@Override
	public long getTime() {
		return releaseCalendar().getTime().getTime();
	}

	public String getTitle() {
		if (this.content == null) {
			fetchAndLoadContent();
		}
		if (this.content == null) {
			return null;
		}
		else {
			return this.content.optString(TITLE_ID);
		}
	}


	@Override
	public int getYear() {
		return releaseCalendar().get(Calendar.YEAR);
	}

	/**
	 * Both getTitle and getText may trigger a media fetch, and each is called up to twice here.
	 */
	public boolean articleContentIsPresent() {
		if (getTitle() != null && getTitle().length() > 0) {
			return true;
		}
		else if (getText() != null && getText().length() > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Equality depends on the article id only, so the same id in different issues or pages counts
	 * as equal; hashCode follows the same rule.
	 */
	@Override
	public boolean equals(Object o) {
		return (o != null &&
				o instanceof Article &&
				((Article)o).getArticleId().equals(this.getArticleId()));
	}

	@Override
	public int hashCode() {
		return articleId == null ? 0 : articleId.hashCode();
	}

	public boolean unreadArticle() {
		return !ArticleManager.get().isArticleRead(this);
	}

	/**
	 * Writes the resolved document's id rather than the field, so an unresolvable document is
	 * stored as -1. A missing release date and group id are taken from the document and cached on
	 * this object before they are written.
	 */
	public void save(DataOutputStream out) throws IOException {
		// format version, read back by the DataInputStream constructor
		out.writeInt(3);
		out.writeUTF(articleId);
		out.writeInt(page);
		if (this.getPdfDocument() != null) {
			out.writeInt(this.getPdfDocument().getId());
		}
		else {
			out.writeInt(-1);
		}
		out.writeUTF(category == null ? "" : category);
		out.writeUTF(content == null ? "{}" : content.toString());

		long datetime = Long.MIN_VALUE;
		if (this.releaseDate == null) {
			if (getPdfDocument() != null) {
				this.releaseDate = this.getPdfDocument().getReleaseDateFull();
				if (this.releaseDate != null) {
					datetime = this.releaseDate.getTime();
				}
			}
		} else {
			datetime = this.releaseDate.getTime();
		}
		out.writeLong(datetime);

		if (this.documentGroupId == -1) {
			if (getPdfDocument() != null) {
				this.documentGroupId = this.getPdfDocument().getGroupId();
			}
		}
		out.writeInt(this.documentGroupId);
	}
	

	/**
	 * Any failure while reading a parcel yields null instead of an exception.
	 */
	public static final Parcelable.Creator<Article> CREATOR= new Parcelable.Creator<Article>() {
		public Article createFromParcel(Parcel in) {
			try {
				return new Article(in);
			} catch (Throwable t) {
				return null;
			}
		}

		public Article[] newArray(int size) {
			return new Article[size];
		}

	};
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads the fields in the order writeToParcel wrote them. Here the document is looked up only
	 * among the PDF places, not in the archive. An empty content string maps back to null, while
	 * an empty category stays empty.
	 */
	public Article(Parcel in) throws Exception {
		this.themeRef = null;
		this.articleId = in.readString();
		this.page = in.readInt();
		this.pdfDocumentId = in.readInt();
		if (App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
			PdfDocument docFound = App.get().getState().getPdfPlaces().findDocumentById(this.pdfDocumentId);
			this.pdfDocumentRef = new WeakReference<>(docFound);
		}
		else {
			this.pdfDocumentRef = null;
		}
		this.category = (String)in.readValue(null);
		String contentString = (String)in.readValue(null);
		this.content = (contentString == null || contentString.isEmpty()) ? null : new JSONObject(contentString);

		long datetime = in.readLong();
		if (datetime != Long.MIN_VALUE) {
			this.releaseDate = new Date(datetime);
		}
		this.documentGroupId = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(articleId);
		out.writeInt(page);
		if (this.getPdfDocument() != null) {
			out.writeInt(this.getPdfDocument().getId());
		}
		else {
			out.writeInt(-1);
		}
		out.writeValue(category == null ? "" : category);
		out.writeValue(content == null ? "" : content.toString());

		long datetime = Long.MIN_VALUE;
		if (this.releaseDate == null) {
			if (getPdfDocument() != null) {
				this.releaseDate = this.getPdfDocument().getReleaseDateFull();
				if (this.releaseDate != null) {
					datetime = this.releaseDate.getTime();
				}
			}
		} else {
			datetime = this.releaseDate.getTime();
		}
		out.writeLong(datetime);

		if (this.documentGroupId == -1) {
			if (getPdfDocument() != null) {
				this.documentGroupId = this.getPdfDocument().getGroupId();
			}
		}
		out.writeInt(this.documentGroupId);
	}

	/**
	 * Sorts newest first, so a later release date comes before an earlier one. When dates are
	 * unknown or tie, the higher issue id comes first: comparing issue 9 with issue 5 gives 5 - 9
	 * = -4, so issue 9 sorts first. Within one issue, article ids sort in descending string order.
	 */
	@Override
	public int compareTo(Article other) {
		Date myDateFull = null;

		if (this.getPdfDocument() != null) {
			myDateFull = this.getPdfDocument().getReleaseDateFull();
		}

		Date hisDateFull = null;
		if (other.getPdfDocument() != null) {
			hisDateFull = other.getPdfDocument().getReleaseDateFull();
		}

		// The date step is skipped whenever either side lacks a date, so a dated and an undated
		// article are ordered by issue id alone.
		if (myDateFull == null || hisDateFull == null) {
			//we won't consider the time in what follows
			int last_ordering = other.pdfDocumentId - this.pdfDocumentId;
			if (last_ordering == 0) {
				int articleIdCompare = other.articleId.compareTo(this.articleId);
				if (articleIdCompare < 0) {
					return -1;
				}
				else if (articleIdCompare > 0) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else {
				return last_ordering;
			}
		}

		int date_compare = hisDateFull.compareTo(myDateFull);
		if (date_compare == 0) {
			//use the id of the issues
			int last_ordering = other.pdfDocumentId - this.pdfDocumentId;
			if (last_ordering == 0) {
				//last criterion, wierd articleIds
				int articleIdCompare = other.articleId.compareTo(this.articleId);
				if (articleIdCompare < 0) {
					return -1;
				}
				else if (articleIdCompare > 0) {
					return 1;
				}
				else {
					return 0;
				}
			}
			else {
				return last_ordering;
			}
		}
		else {
			return date_compare;
		}
	}
}
