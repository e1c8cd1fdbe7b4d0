/*
 * Binds one TMGSItem to a list row and handles taps on it. The constructor looks up views
 * according to the layout: the date separator layout gets only its date text, and other layouts
 * look up views that may each be absent, which setup checks for null. setup(item) fills the row
 * according to the item's kind and to whether the host fragment's delete mode is on. onClick then
 * marks the item for deletion, opens it through the host fragment, or toggles its bookmark. The
 * host fragment, reached through mAdapter.mHostFragment, holds the delete mode and the marked
 * items that both methods read.
 */
package com.obnomex.p4p.tmgs;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4plib.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TMGSItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         STATICS
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    public final static String COLON_SUFFIX = ", ";
    public final static String EMPTY_SUFFIX = "";

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         FIELDS
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    protected TMGSAdapter mAdapter;

    protected View mItemView;
    /**
     * The date pattern is chosen per layout in the constructor, so separators and content rows
     * format dates differently.
     */
    protected SimpleDateFormat mSdf;

    protected TextView mTitleText;
    protected TextView mSubtitleText;
    protected TextView mDateText;
    protected TextView mGroupNameText;
    protected TextView mText;
    protected View mBookmarkBtn;
    protected View mNoAccessMark;

    protected View mImgContainer;
    protected ImageView mImgView;

    protected View mDeleteMarkSpacing;
    protected View mDeleteMark;

    /**
     * Copied from the host in setup and used by onClick to work out the new mark.
     */
    protected boolean mIsMarkedForDelete = false;

    protected TMGSItem mItem;

    protected boolean mDisplayGroupName = true;

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         inits
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    public TMGSItemViewHolder(TMGSAdapter adapter, View root, int layout) {
        super(root);
        mAdapter = adapter;

        mItemView = root;
        mItemView.setOnClickListener(this);

        // Only the date text is looked up here, so every other view field stays null and setup
        // must reach only the DATE_SEPARATOR case for this layout.
        if (layout == R.layout.p4p_tmgs_item_date_sep){
            mSdf = new SimpleDateFormat(root.getContext().getString(R.string.p4p_tmgs_separator_date_format), Locale.getDefault());
            mDateText = root.findViewById(R.id.tmgs_item_date_text);
        }
        else {
            mSdf = new SimpleDateFormat(root.getContext().getString(R.string.p4p_tmgs_item_date_format), Locale.getDefault());

            mDateText = root.findViewById(R.id.tmgs_item_date_text);
            mSubtitleText = root.findViewById(R.id.tmgs_item_subtitle_text);
            mTitleText = root.findViewById(R.id.tmgs_item_title_text);
            mGroupNameText = root.findViewById(R.id.tmgs_item_groupname_text);
            mText = root.findViewById(R.id.tmgs_item_text);
            mNoAccessMark = root.findViewById(R.id.tmgs_item_buy_mark);

            mBookmarkBtn = root.findViewById(R.id.tmgs_item_bookmark_btn);
            // The bookmark button is optional in the layout.
            if (mBookmarkBtn != null) {
                mBookmarkBtn.setOnClickListener(this);
            }

            mImgContainer = root.findViewById(R.id.p4p_tmgs_item_image_container);
            mImgView = root.findViewById(R.id.p4p_tmgs_item_image);

            mDeleteMarkSpacing = root.findViewById(R.id.p4p_tmgs_delete_mark_spacing);
            mDeleteMark = root.findViewById(R.id.p4p_tmgs_delete_mark);
        }
    }

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         Listeners
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // setup must have set mItem before any click; separators, load-more rows and kinds not
        // listed ignore clicks.
        switch (mItem.getType()){
            case DATE_SEPARATOR:

                break;
            case SPEC_LAYOUT_LOAD_MORE:

                break;
            case ARTICLE:
            case ARTICLE_BOOKMARK:
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:

                if (view == mItemView){
                    // In delete mode a tap flips the mark in the host and redraws the mark view
                    // instead of opening the item.
                    if (mAdapter.mHostFragment.isDeleteModeActive()){
                        boolean newVal = !mIsMarkedForDelete;

                        mAdapter.mHostFragment.setItemMarkedForDelete(mItem, newVal);

                        if (mDeleteMark != null) {
                            mDeleteMark.setActivated(newVal);
                            mDeleteMark.postInvalidate();
                        }
                    }
                    else {
                        // For an article item, mBookmark was filled by isBookmarked during setup,
                        // so a bookmarked article opens as a bookmark.
                        if (mItem.getBookmark() == null){
                            mAdapter.mHostFragment.onArticleClicked(mItem.getArticle());
                        }
                        else {
                            mAdapter.mHostFragment.onBookmarkClicked(mItem.getBookmark());
                        }
                    }
                }
                else if (view == mBookmarkBtn){
                    // The button's state follows the value returned after the toggle.
                    boolean bookmarked = mItem.toggleBookmark();

                    mBookmarkBtn.setActivated(bookmarked);
                }

                break;
        }
    }

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         UI METHODS
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    protected String getGroupName(){
        return mItem.getGroupName();
    }

    public void setup(TMGSItem item){
        mItem = item;

        // Read before the switch so the delete-mode branch below and onClick both see the host's
        // current mark.
        mIsMarkedForDelete = mAdapter.mHostFragment.itemMarkedForDelete(item);

        switch (mItem.getType()){
            case DATE_SEPARATOR:
                setDateText(mDateText, mItem.getDate(), EMPTY_SUFFIX);

                break;
            case SPEC_LAYOUT_LOAD_MORE:

                break;
            case ARTICLE:
            case ARTICLE_BOOKMARK:
            case PAGE_BOOKMARK:
            case PAGE_CUT_BOOKMARK:
                // Each view may be missing from the layout, so every one is null-checked.
                if (mDateText != null) {
                    setDateText(mDateText, mItem.getDate(), COLON_SUFFIX);
                }

                if (mGroupNameText != null){
                    mGroupNameText.setText(getGroupName());
                }

                if (mTitleText != null) {
                    mTitleText.setText(Html.fromHtml(mItem.getTitle()));
                }

                if (mSubtitleText != null) {
                    if(mItem.getSubtitle() != null && !mItem.getSubtitle().isEmpty()) {
                        mSubtitleText.setVisibility(View.VISIBLE);
                        // Subtitles are rendered as HTML, and an empty or null subtitle hides the
                        // view entirely.
                        mSubtitleText.setText(Html.fromHtml(mItem.getSubtitle()));
                    }
                    else{
                        mSubtitleText.setVisibility(View.GONE);
                    }
                }

                if (mText != null){
                    mText.setText(Html.fromHtml(mItem.getTextIntro()));
                }

                if (mNoAccessMark != null){
                    // INVISIBLE rather than GONE keeps the mark's space, so row layout does not
                    // shift between accessible and inaccessible issues.
                    if (!TMGSManager.get().getAppCallback().isIssueAccessible(mItem.getIssueId())){
                        mNoAccessMark.setVisibility(View.VISIBLE);
                    }
                    else {
                        mNoAccessMark.setVisibility(View.INVISIBLE);
                    }
                }

                if (mBookmarkBtn != null){
                    // isBookmarked also refreshes the item's cached bookmark, which onClick uses
                    // for routing.
                    mBookmarkBtn.setActivated(mItem.isBookmarked());
                }

                if (mImgContainer != null && mImgView != null){
                    // With no image the container is hidden and the bitmap cleared, so a recycled
                    // row does not show the previous item's picture.
                    if (mItem.getImageUri() == null){
                        mImgContainer.setVisibility(View.GONE);
                        mImgView.setImageBitmap(null);
                    }
                    else {
                        mImgContainer.setVisibility(View.VISIBLE);

                        // Loading is handed to the app callback along with the version tag for
                        // this image.
                        TMGSManager.get().getAppCallback().loadImage(mAdapter.getHostFragment(), mItem.getImageUri(), mItem.getImageVersionTag(), mImgView);
                    }
                }
                // Delete mode shows the mark with the saved state and hides the bookmark button.
                if (mAdapter.mHostFragment.isDeleteModeActive()){
                    if (mDeleteMarkSpacing != null){
                        mDeleteMarkSpacing.setVisibility(View.VISIBLE);
                    }

                    if (mDeleteMark != null){
                        mDeleteMark.setVisibility(View.VISIBLE);
                        mDeleteMark.setActivated(mIsMarkedForDelete);
                    }

                    if (mBookmarkBtn != null){
                        mBookmarkBtn.setVisibility(View.GONE);
                    }
                }
                else {
                    if (mDeleteMarkSpacing != null){
                        mDeleteMarkSpacing.setVisibility(View.GONE);
                    }

                    if (mDeleteMark != null){
                        mDeleteMark.setVisibility(View.GONE);
                    }

                    if (mBookmarkBtn != null) {
                        if (mItem.getType() == TMGSItem.ItemType.ARTICLE){
                            mBookmarkBtn.setVisibility(View.VISIBLE);
                        }
                        else {
                            // Non-article rows get INVISIBLE only if the button is not already
                            // GONE, so a button hidden in delete mode stays GONE when such a row
                            // is rebound.
                            if (mBookmarkBtn.getVisibility() != View.GONE) {
                                mBookmarkBtn.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Asterisks in the date pattern are printed as literal characters and turned into bold tags;
     * "**" must be replaced before "*", e.g. "*12** Mar" becomes "<b>12</b> Mar". Replacing "*"
     * first would turn "**" into "<b><b>".
     */
    private void setDateText(TextView dateText, Date date, String suffix) {

        dateText.setText(
                Html.fromHtml(
                        // Print date
                        mSdf
                                .format(date)
                                .replace("**", "</b>")
                                .replace("*", "<b>")
                                // Append suffix
                                +suffix),TextView.BufferType.SPANNABLE);

    }

}
