/*
 * Shows a swipeable picture gallery. A caller builds the argument Bundle with ArgBundleBuilder,
 * which fills four parallel string lists: URI, number, credit and description. onCreateView reads
 * those lists back and attaches an Adapter to the ViewPager. The Adapter builds one page fragment
 * per index through createGalleryPageFragmentWithArguments, and subclasses can swap the page type
 * by overriding createGalleryPageFragment. The lists must stay the same length, because getCount
 * uses only the URI list while getItem indexes all four.
 */
package com.obnomex.util.gallery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.compat.P4PFragmentBase;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends P4PFragmentBase {


    /**
     * Keys shared by ArgBundleBuilder.build and onCreateView; both sides must use the same names.
     */
    public static final String ARG_URI_LIST = "galleryFileUriList";
    public static final String ARG_NUMBER_LIST = "galleryItemNumberList";
    public static final String ARG_CREDIT_LIST = "galleryCreditList";
    public static final String ARG_DESCRIPTION_LIST = "galleryDescriptionList";

    public static final String EV_GALLERY_PAGE_SELECTED = "evGalleryPageSelected";


    /**
     * Parallel lists where index i describes the same picture in each list; they are filled in
     * onCreateView, so the Adapter can only run after that.
     */
    protected List<String> mFileUris;
    protected List<String> mNumberStrings;
    protected List<String> mCreditStrings;
    protected List<String> mDescriptionStrings;


    protected ViewPager mPager;


    public static ArgBundleBuilder newArgBundleBuilder() {
        return new ArgBundleBuilder();
    }

    /**
     * Override!
     */
    public GalleryPageFragment createGalleryPageFragment() {
        return new GalleryPageFragment();
    }

    /**
     * Starts from any arguments the created fragment already carries, so extra keys set by an
     * overriding createGalleryPageFragment are kept and only the four page keys are written or
     * replaced.
     */
    public GalleryPageFragment createGalleryPageFragmentWithArguments(String fileUri, String itemNumberString, String credit, String description) {
        GalleryPageFragment fragment = createGalleryPageFragment();

        Bundle args = fragment.getArguments();
        if(args == null) {
            args = new Bundle();
        }
        args.putString(GalleryPageFragment.ARG_URI, fileUri);
        args.putString(GalleryPageFragment.ARG_NUMBER, itemNumberString);
        args.putString(GalleryPageFragment.ARG_CREDIT, credit);
        args.putString(GalleryPageFragment.ARG_DESCRIPTION, description);

        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_fragment, container, false);

        // Expected to hold the Bundle produced by ArgBundleBuilder.build; the lists are read again
        // on every view creation.
        Bundle b = getArguments();

        mFileUris = b.getStringArrayList(ARG_URI_LIST);
        mNumberStrings = b.getStringArrayList(ARG_NUMBER_LIST);
        mCreditStrings = b.getStringArrayList(ARG_CREDIT_LIST);
        mDescriptionStrings = b.getStringArrayList(ARG_DESCRIPTION_LIST);


        mPager = v.findViewById(R.id.galleryViewPager);
        // A fresh Adapter is attached each time the view is created, reading the lists just loaded
        // above.
        mPager.setAdapter(new Adapter());



        return v;
    }

    public class Adapter extends FragmentStatePagerAdapter {

        public Adapter() {
            // Uses the child fragment manager so the page fragments are nested in this fragment
            // and follow its lifecycle.
            super(getChildFragmentManager());
        }

        @Override
        public int getCount() {
            // Only the URI list is counted; ArgBundleBuilder keeps the other three the same length
            // by adding to all four on every addPicture call.
            return mFileUris.size();
        }

        @Override
        public Fragment getItem(int pos) {
            // The pager calls this for a position whose page it needs to create; each page gets
            // its own argument Bundle with that position's four strings.
            return createGalleryPageFragmentWithArguments(
                    mFileUris.get(pos),
                    mNumberStrings.get(pos),
                    mCreditStrings.get(pos),
                    mDescriptionStrings.get(pos)

            );
        }
    }


    /**
     * Collects pictures in insertion order and turns them into the Bundle that GalleryFragment
     * expects as its arguments.
     */
    public static class ArgBundleBuilder {

        protected ArrayList<String> mFileUris;
        protected ArrayList<String> mNumberStrings;
        protected ArrayList<String> mCreditStrings;
        protected ArrayList<String> mDescriptionStrings;

        protected ArgBundleBuilder() {
            mFileUris = new ArrayList<>();
            mNumberStrings = new ArrayList<>();
            mCreditStrings = new ArrayList<>();
            mDescriptionStrings = new ArrayList<>();
        }

        /**
         * Pads the caption lists with empty strings to keep them aligned; for example,
         * addPicture("a") then addPicture("b", "2", null, "d") gives numbers ["", "2"] and credits
         * ["", ""].
         */
        public ArgBundleBuilder addPicture(String fileUri) {
            mFileUris.add(fileUri);
            mNumberStrings.add("");
            mCreditStrings.add("");
            mDescriptionStrings.add("");
            return this;
        }

        /**
         * Null captions are stored as empty strings, so a page fragment never receives null for
         * them from this builder.
         */
        public ArgBundleBuilder addPicture(String fileUri, String number, String credit, String description) {
            mFileUris.add(fileUri);
            mNumberStrings.add(number != null?number:"");
            mCreditStrings.add(credit != null?credit:"");
            mDescriptionStrings.add(description != null?description:"");
            return this;
        }

        /**
         * Packs the four lists under the ARG_* keys that onCreateView reads.
         */
        public Bundle build() {
            Bundle b = new Bundle();
            b.putStringArrayList(ARG_URI_LIST, mFileUris );
            b.putStringArrayList(ARG_NUMBER_LIST, mNumberStrings );
            b.putStringArrayList(ARG_CREDIT_LIST, mCreditStrings );
            b.putStringArrayList(ARG_DESCRIPTION_LIST, mDescriptionStrings );

            return b;
        }

    }



}
