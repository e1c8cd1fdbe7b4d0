/*
 * Shows one gallery picture with its caption. onCreateView inflates the page layout and reads the
 * URI, number, credit and description from the arguments that
 * GalleryFragment.createGalleryPageFragmentWithArguments sets. It loads the picture into a
 * PictureView and fills three text views. HTML tags are stripped from the number and credit, while
 * the description is rendered as HTML.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.obnomex.p4p.compat.P4PFragmentBase;
import com.obnomex.p4plib.R;
import com.obnomex.util.TextUtils;
import com.obnomex.util.gui.PictureView;

public class GalleryPageFragment extends P4PFragmentBase {


    public static final String ARG_URI = "galleryFileUri";
    public static final String ARG_NUMBER = "galleryItemNumber";
    public static final String ARG_CREDIT = "galleryCredit";
    public static final String ARG_DESCRIPTION = "galleryDescription";


    protected String mFileUri;
    protected String mNumberStr;
    protected String mCredit;
    protected String mDescription;

    protected PictureView mPictureView;

    protected TextView mNumberTextView;
    protected TextView mCreditTextView;
    protected TextView mDescriptionTextView;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_page_fragment, container, false);

        Bundle b = getArguments();

        // Without arguments the layout is returned unfilled and all fields stay null.
        if(b == null) {
            return v;
        }

        mFileUri = b.getString(ARG_URI);
        mNumberStr = b.getString(ARG_NUMBER);
        mCredit = b.getString(ARG_CREDIT);
        mDescription = b.getString(ARG_DESCRIPTION);


        mPictureView = v.findViewById(R.id.galleryPagePictureView);
        mPictureView.loadPicture(mFileUri);

        mNumberTextView = v.findViewById(R.id.galleryInfoNumber);
        // Tags are removed so number and credit show as plain text rather than markup.
        mNumberTextView.setText(TextUtils.removeHtmlTags(mNumberStr) );

        mCreditTextView = v.findViewById(R.id.galleryInfoCredit);
        mCreditTextView.setText(TextUtils.removeHtmlTags(mCredit) );

        mDescriptionTextView = v.findViewById(R.id.galleryInfoDescription);
        // Html.fromHtml turns description markup into styled spans; the SPANNABLE buffer type
        // stores the text as a Spannable so those spans can still be changed after it is set.
        mDescriptionTextView.setText(Html.fromHtml(mDescription), TextView.BufferType.SPANNABLE );


        return v;
    }



}
