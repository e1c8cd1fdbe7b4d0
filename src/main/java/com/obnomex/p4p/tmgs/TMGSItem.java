/*
 * Represents one entry of a TMGS list, which can be an article, an article, page or page-cut
 * bookmark, a date separator, or a special layout row (load more, other results). The constructor
 * chooses the kind, and setArticle and setBookmark then fill in the content. Those two setters
 * also compute a 64-bit unique id whose top byte marks the kind and whose low 56 bits come from
 * the content, so two prefix-tagged ids of different kinds are never equal. Getters such as
 * getGroupName, getImageUri and getIssueId fall back from the bookmark to the article.
 * isBookmarked and toggleBookmark ask TMGSManager and cache the result in mBookmark, which later
 * getters and the view holder's click routing then use.
 */
package com.obnomex.p4p.tmgs;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;

import java.io.File;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TMGSItem {

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         STATICS
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    protected static final long ID_NO_PREFFIX_MASK = 0x00FFFFFFFFFFFFFFL;

    /**
     * The top byte of a unique id selects the item kind, and ID_NO_PREFFIX_MASK keeps the low 56
     * content bits.
     */
    protected static final long ID_PREFFIX_ONLY_MASK = 0xFF00000000000000L;

    /**
     * Every prefix has its high bit set, so any prefix-tagged id is negative as a long.
     */
    protected static final long DATE_SEP_ITEM_ID_PREFFIX = 0xB700000000000000L;
    protected static final long PAGE_BOOKMARK_ITEM_ID_PREFFIX = 0xC700000000000000L;
    protected static final long PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX = 0xC800000000000000L;
    protected static final long ARTICLE_ITEM_ID_PREFFIX = 0xA700000000000000L;

    /**
     * Sorts newest first, and every compared item needs a non-null date.
     */
    public static Comparator<TMGSItem> CMP_BY_DATE_DESC = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            TMGSItem item1 = (TMGSItem)o1;
            TMGSItem item2 = (TMGSItem)o2;

            // A later item1 returns -1 and so sorts ahead of item2; equal dates return 0.
            if (item1.getDate().after(item2.getDate())){
                return -1;
            }
            else if (item2.getDate().after(item1.getDate())){
                return 1;
            }
            else {
                return 0;
            }
        }
    };

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         FIELDS
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    protected ItemType mType;

    protected TMGSArticle mArticle;
    protected TMGSBookmark mBookmark;

    protected long mUniqueId;

    protected int mGroupId;
    protected int mIssueId;

    protected Date mDate;

    protected String mTitle;
    protected String mSubtitle;
    protected String mTextIntro;
    protected String mGsId;
    private List<String> imageSources;

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         inits
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    protected TMGSItem(Date date){
        // Date separator rows carry only a date; title, article and bookmark stay null.
        mType = ItemType.DATE_SEPARATOR;

        mDate = date;

        //the negative prefix tells it apart from actual ids
        mUniqueId = DATE_SEP_ITEM_ID_PREFFIX | (date.getTime() & ID_NO_PREFFIX_MASK);
    }

    /**
     * The argument is matched against layout resource ids; any other value leaves mType null and
     * mUniqueId 0.
     */
    protected TMGSItem(long uniqueId) {
        if (uniqueId == R.layout.p4p_tmgs_item_load_more) {
            mType = ItemType.SPEC_LAYOUT_LOAD_MORE;
            // The current time gives each new load-more row a fresh id.
            mUniqueId = System.currentTimeMillis();
        }
        else if (uniqueId == R.layout.p4p_tmgs_item_displaying_other_results){
            mType = ItemType.SPEC_LAYOUT_OTHER_RESULTS;
            // The other-results row uses its layout id as its id, so every such row shares one id.
            mUniqueId = uniqueId;
        }
    }

    /**
     * Search-result article: no date or unique id is set here, so mDate stays null and mUniqueId 0
     * until setArticle is called.
     */
    public TMGSItem(String gsId, String title, String subTitle, String textIntro) {
        this.mGsId = gsId;
        this.mType = ItemType.ARTICLE;
        this.mTitle = title;
        this.mSubtitle = subTitle;
        this.mTextIntro = textIntro;
    }

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //        Getter/Setters
    //-----------------------------------------------
    ///////////////////////////////////////////////////


    public TMGSArticle getArticle() {
        return mArticle;
    }

    public TMGSBookmark getBookmark(){
        return mBookmark;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Issue name is taken from the bookmark's issue, then the bookmark's article's issue, then
     * this item's article's issue; "" when none apply.
     */
    public String getGroupName(){
        if (mBookmark != null){
            if (mBookmark.getIssue() != null){
                return mBookmark.getIssue().getName();
            }
            else if (mBookmark.getArticle() != null){
                return mBookmark.getArticle().getIssue().getName();
            }
        }

        if (mArticle != null && mArticle.getIssue() != null){
            return mArticle.getIssue().getName();
        }

        return "";
    }

    public String getGsId() {
        return mGsId;
    }

    @Nullable
    public String getImageUri(){
        // A non-empty image source list wins over any bookmark image.
        if (this.imageSources != null && !this.imageSources.isEmpty()) {
            return this.imageSources.get(0);
        }
        if (mBookmark != null) {
            if (mBookmark.getImageUri() != null) {
                try {
                    // A URI with no path makes new File throw, and the catch then returns the
                    // stored string as it is.
                    Uri imgUri = Uri.parse(mBookmark.getImageUri());
                    File f = null;
                    if (imgUri != null) {
                        f = new File(imgUri.getPath());
                    }
                    // Example: a local image whose file is missing, with an external URL set,
                    // gives the external URL; with no external URL it gives null.
                    if (f == null || !f.exists()) {
                        // if file does not exists, then load from external image url if possible
                        if (mBookmark.getExternalImageUrl() != null) {
                            return mBookmark.getExternalImageUrl();
                        } else {
                            return null;
                        }
                    }
                }catch (Exception e){
                    return mBookmark.getImageUri();
                }

                // Reached only when the local file exists.
                return mBookmark.getImageUri();
            }
            else if (mBookmark.getExternalImageUrl() != null){
                return mBookmark.getExternalImageUrl();
            }
        }
        return null;
    }

    /**
     * Uses the article's issue cover version first, then the bookmark's image version for the
     * three bookmark kinds, else "".
     */
    public String getImageVersionTag(){
        if (mArticle != null && mArticle.getIssue() != null){
            return mArticle.getIssue().getCoverVersion();
        }
        else if (mType == ItemType.PAGE_BOOKMARK || mType == ItemType.PAGE_CUT_BOOKMARK || mType == ItemType.ARTICLE_BOOKMARK){
            // Bookmark kinds are set only by setBookmark, so mBookmark is non-null here.
            return mBookmark.getImageVersion();
        }
        else if (mType == ItemType.ARTICLE && mArticle != null){
            if (mArticle.getIssue() != null){
                return mArticle.getIssue().getCoverVersion();
            }
        }

        return "";
    }

    public int getIssueId(){
        // The bookmark's issue id wins over the article's, and -1 means neither is set.
        if (mBookmark != null){
            return mBookmark.getIssueId();
        }
        else if (mArticle != null){
            return mArticle.getIssueId();
        }

        return -1;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public String getTextIntro() {
        return mTextIntro;
    }

    public String getTitle() {
        return mTitle;
    }

    public ItemType getType(){
        return mType;
    }

    public long getUniqueId(){
        return mUniqueId;
    }

    public boolean isBookmarked(){
        // Asks the manager on each call and stores the result, so afterwards getBookmark,
        // getIssueId, getGroupName and getImageUri read from that bookmark; items of any other
        // kind return false.
        if (mType == ItemType.ARTICLE) {
            mBookmark = TMGSManager.get().getBookmark(mArticle);

            return mBookmark != null;
        }

        return false;
    }

    public void setArticle(TMGSArticle article) {
        this.mArticle = article;
        mDate = this.mArticle.getDate();
        // Issue id goes in the upper 32 bits and the article id hash in the lower 32, masked to 56
        // bits; e.g. issue 5 and hash 0x10 give 0x0000000500000010, then 0xA700000500000010 with
        // the prefix. mIssueId is read as it stands, and setBookmark calls this before assigning
        // it.
        mUniqueId = (((long) mIssueId << 32) | (mArticle.getArticleId().hashCode() & 0xFFFFFFFFL)) & ID_NO_PREFFIX_MASK;
        mUniqueId = ARTICLE_ITEM_ID_PREFFIX | mUniqueId;
    }

    public void setBookmark(TMGSBookmark bookmark){
        this.mBookmark = bookmark;

        // Page bookmarks have no article, so the date comes from the issue release date and the
        // title from the page number string.
        if (mBookmark.getArticle() == null){
            mDate = mBookmark.getIssue().getReleaseDateFull();
            mTitle = App.get().getString(R.string.p4p_tmgs_bm_pagenumber_prefix, mBookmark.getPageNo());
        }
        else {
            setArticle(bookmark.getArticle());
        }

        // Set after setArticle, so the id built there used the earlier mIssueId.
        mIssueId = mBookmark.getIssueId();

        // This replaces any id from setArticle: page number in the low 12 bits, issue id in the
        // next 26, creation time above; e.g. createdAt 1, issue 2, page 3 gives 0x4000002003.
        // After masking, only the low 18 bits of createdAt remain.
        mUniqueId = ((((bookmark.getCreatedAt() << 26)
                | ((long) mIssueId & 0x3FFFFFF))
                << 12) | ((long) bookmark.getPageNo() & 0x0FFF));

        // The bookmark's type picks both the id prefix and the item kind.
        switch (mBookmark.getType()) {
            case PAGE_BOOKMARK:
                mUniqueId = PAGE_BOOKMARK_ITEM_ID_PREFFIX | (mUniqueId & ID_NO_PREFFIX_MASK);
                mType = ItemType.PAGE_BOOKMARK;
                break;
            case PAGE_CUT:
                mUniqueId = PAGE_CUT_BOOKMARK_ITEM_ID_PREFFIX | (mUniqueId & ID_NO_PREFFIX_MASK);
                mType = ItemType.PAGE_CUT_BOOKMARK;
                break;
            case ARTICLE:
                mUniqueId = ARTICLE_ITEM_ID_PREFFIX | (mUniqueId & ID_NO_PREFFIX_MASK);
                mType = ItemType.ARTICLE_BOOKMARK;
                break;
        }
    }

    /**
     * A non-empty list here takes priority in getImageUri.
     */
    public void setImgSources(List<String> imgs) {
        this.imageSources = imgs;
    }
    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //        UI METHODS
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    public boolean toggleBookmark(){
        // Refreshes the cached bookmark, then adds one when missing or removes the present one;
        // mBookmark is cleared only when the manager reports the removal succeeded. Returns the
        // resulting state, and always false for kinds other than ARTICLE.
        if (mType == ItemType.ARTICLE) {
            mBookmark = TMGSManager.get().getBookmark(mArticle);

            if (mBookmark == null){
                mBookmark = TMGSManager.get().addBookmark(mArticle);
            }
            else if (TMGSManager.get().removeBookmark(mBookmark)){
                mBookmark = null;
            }

            return mBookmark != null;
        }

        return false;
    }


    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //        CLASSES/INTERFACES
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    enum ItemType{
        ARTICLE, ARTICLE_BOOKMARK,
        PAGE_BOOKMARK, PAGE_CUT_BOOKMARK,
        DATE_SEPARATOR,
        SPEC_LAYOUT_LOAD_MORE,
        SPEC_LAYOUT_OTHER_RESULTS
    }
}
