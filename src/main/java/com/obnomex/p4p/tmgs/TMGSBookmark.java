package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfDocument;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bookmark of the TMGS list: an article, a whole page or a cut out of a page of an issue. The
 * app keeps them (TMGSManager.AppCallback.getBookmarksIO); the TMGS service tells which of them a
 * filter lets through.
 */
public class TMGSBookmark {

    public enum TYPE {
        ARTICLE, PAGE_BOOKMARK, PAGE_CUT
    }

    protected final TYPE mType;
    protected final int mIssueId;
    protected final int mPageNo;
    protected final long mCreatedAt;
    protected TMGSArticle mArticle;
    protected String mArticleId;
    protected String mImageUri;
    protected String mExternalImageUrl;

    /**
     * A bookmark as the app stores it: articleId for an article, imageUri the local picture of a
     * page or cut (null if none); createdAt in milliseconds.
     */
    public TMGSBookmark(TYPE type, int issueId, int pageNo, String articleId, long createdAt, String imageUri) {
        mType = type;
        mIssueId = issueId;
        mPageNo = pageNo;
        mArticleId = articleId;
        mCreatedAt = createdAt;
        mImageUri = imageUri;
    }

    /** A new bookmark of an article. */
    public TMGSBookmark(TMGSArticle article, long createdAt) {
        this(TYPE.ARTICLE, article.getIssueId(), article.getPageNo(), article.getArticleId(), createdAt, null);
        setArticle(article);
    }

    /** The article as the service described it; its picture becomes the bookmark's external one. */
    void setArticle(TMGSArticle article) {
        mArticle = article;
        mExternalImageUrl = article.mImageUrl;
    }

    public TYPE getType() {
        return mType;
    }

    public int getIssueId() {
        return mIssueId;
    }

    public int getPageNo() {
        return mPageNo;
    }

    public long getCreatedAt() {
        return mCreatedAt;
    }

    /** The article of an article bookmark, once known (see TMGSManager); null for pages. */
    public TMGSArticle getArticle() {
        return mArticle;
    }

    public String getArticleId() {
        return mArticleId;
    }

    public PdfDocument getIssue() {
        return TMGSManager.findIssue(mIssueId);
    }

    public String getImageUri() {
        return mImageUri;
    }

    public String getExternalImageUrl() {
        return mExternalImageUrl;
    }

    public String getImageVersion() {
        PdfDocument issue = getIssue();
        return issue != null ? issue.getCoverVersion() : "";
    }

    /** Whether both stand for the same article or the same page (cut) of the same issue. */
    boolean sameAs(TMGSBookmark other) {
        if (other == this)
            return true;
        if (other.mType != mType || other.mIssueId != mIssueId)
            return false;
        if (mType == TYPE.ARTICLE)
            return mArticleId != null && mArticleId.equals(other.mArticleId);
        return mPageNo == other.mPageNo && (mType == TYPE.PAGE_BOOKMARK || mCreatedAt == other.mCreatedAt);
    }

    /** The bookmark as sent to the TMGS service. */
    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", mType.name());
        json.put("issueId", mIssueId);
        json.put("pageNo", mPageNo);
        json.put("createdAt", mCreatedAt);
        if (mArticleId != null)
            json.put("articleId", mArticleId);
        return json;
    }
}
