package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import org.json.JSONObject;

import java.util.Date;

/**
 * An article as the TMGS service describes it: its id within its issue, the issue's release date,
 * the page it stands on and its title, resort and intro.
 */
public class TMGSArticle {

    protected final String mArticleId;
    protected final int mIssueId;
    protected final Date mDate;
    protected final int mPageNo;
    protected final String mTitle;
    protected final String mSubtitle;
    protected final String mTextIntro;
    protected final String mImageUrl;

    public TMGSArticle(String articleId, int issueId, Date date, int pageNo, String title, String subtitle, String textIntro, String imageUrl) {
        mArticleId = articleId;
        mIssueId = issueId;
        mDate = date;
        mPageNo = pageNo;
        mTitle = title;
        mSubtitle = subtitle;
        mTextIntro = textIntro;
        mImageUrl = imageUrl;
    }

    /** An item of the service's answer ("date" is the issue's release day in milliseconds). */
    static TMGSArticle fromJSON(JSONObject json) {
        return new TMGSArticle(json.optString("articleId"), json.optInt("issueId"), new Date(json.optLong("date")),
                json.optInt("pageNo"), json.optString("title"), json.optString("subtitle"), json.optString("intro"),
                json.isNull("imageUrl") ? null : json.optString("imageUrl", null));
    }

    public String getArticleId() {
        return mArticleId;
    }

    public int getIssueId() {
        return mIssueId;
    }

    public Date getDate() {
        return mDate;
    }

    public int getPageNo() {
        return mPageNo;
    }

    /** The issue as the app knows it (its places or its archive); null when it knows it not. */
    public PdfDocument getIssue() {
        return TMGSManager.findIssue(mIssueId);
    }
}
