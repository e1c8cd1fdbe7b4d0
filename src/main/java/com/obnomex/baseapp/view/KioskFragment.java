/*
 * Shows the kiosk screen as a RecyclerView grid built from the documents KioskModel holds.
 * setupView reads the model, or starts with empty lists. loadItems turns the documents into a flat
 * list of row items through generateRecyclerList, and KioskAdapter maps each item class to a view
 * type and holder. mSpanSizeLookup then gives every row except ordinary documents the full width.
 * Model-loading events from the EV bus rebuild the rows, and the more row rebuilds them without
 * the nine-entry cap; the instance is retained across configuration changes, so adapter and layout
 * manager outlive the views.
 */
package com.obnomex.baseapp.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.model.KioskModel;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;

import de.sollazo.weekliwebwidgets.services.WISBrochureService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class KioskFragment extends BaseFragment {
    public static final String TAG = KioskFragment.class.getSimpleName();

    /**
     * Stores the given list in the collapsed state; setupView later replaces mDocsList from
     * KioskModel or with an empty list when the view is built.
     */
    public static KioskFragment newInstance(List<PdfDocumentArchived> docsList) {
        KioskFragment ret = new KioskFragment();
        ret.mDocsList = docsList;
        ret.mAllLoaded = false;
        return ret;
    }

    public static KioskFragment newInstance() {
        KioskFragment ret = new KioskFragment();
        ret.mDocsList = new ArrayList<>();
        return ret;
    }

    /**
     * Caps the merged document entries while collapsed; the loop in generateRecyclerList skips the
     * first one, so at most eight document rows follow the label.
     */
    protected static final int ITEMS_START_SIZE = 9;

    protected final EvReceiver mEventReceiver = new EvReceiver() {
        @Override
        public boolean uiEvent(String event_name, Object data) {
            // Events arriving while the fragment is not added are reported as not handled.
            if (!isAdded()) return false;

            if (event_name.equals("evModelLoadingStarted") && data instanceof KioskModel) {
                //nothing to do while loading
            } else if (event_name.equals("evModelLoadingFinished") && data instanceof KioskModel) {
                KioskModel m = (KioskModel) data;
                if (m.isLoaded()) {
                    mDocsList = m.getMainDocuments();
                    mSupplementsList = m.getSupplementDocuments();
                    // Passes the stored mAllLoaded so a list the user expanded stays expanded
                    // after the model reloads.
                    loadItems(mDocsList, mSupplementsList, mAllLoaded);
                }

            } else if (event_name.equalsIgnoreCase("evAutoDeleteEvent") || event_name.equalsIgnoreCase("evArchivDeleteTaskDone")) {
                // Deletion events only redraw the existing rows; the item list is not regenerated.
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
            return true;
        }
    };

    protected RecyclerView mRecycler;
    protected KioskAdapter mAdapter;
    protected GridLayoutManager mLayoutManager;
    protected int mColumnCount = 0;
    protected List<PdfDocumentArchived> mDocsList;
    protected List<PdfDocumentArchived> mSupplementsList;
    protected boolean mAllLoaded;

    class KioskAdapter extends BaseRecyclerAdapter {

        public KioskAdapter(List<Object> items, LayoutInflater inflater) {
            super(items, inflater);
        }

        @Override
        public int getItemViewType(int position) {
            // Type codes are 1 header, 3 main document, 2 other document, 5 label, 6 more, 4
            // widget, and -1 for null or unknown items; onCreateViewHolder and mSpanSizeLookup
            // both rely on these numbers.
            Object item = mItems.get(position);

            if (item == null) return - 1;
            else if (item instanceof HeaderItem) return 1;
            else if (item instanceof DocumentItem) return (((DocumentItem) item).isMain() ? 3 : 2);
            else if (item instanceof LabelItem) return 5;
            else if (item instanceof MoreItem) return 6;
            else if (item instanceof SollazoWidgetItem) return 4;
            else return - 1;
        }

        @Override
        public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 3) return new DocumentHolder(mInflater.inflate(R.layout.rc_kiosk_item_main, parent, false));
            if (viewType == 2) return new DocumentHolder(mInflater.inflate(R.layout.rc_kiosk_item, parent, false));
            if (viewType == 1) return new TopBarHolder2(mInflater.inflate(R.layout.rc_kiosk_top_bar, parent, false));
            if (viewType == 5) return new LabelHolder(mInflater.inflate(R.layout.rc_kiosk_label, parent, false));
            if (viewType == 6) return new AllIssuesHolder(mInflater.inflate(R.layout.rc_kiosk_more, parent, false));
            if (viewType == 4)
                return new SollazoWidgetHolder(mInflater.inflate(R.layout.rc_kiosk_sollazo_widget, parent, false));
            // Reached only for type -1, a null or unrecognised item.
            return null;
        }
    }

    /**
     * Builds the rows in display order: header, main document, widget, then, with at least two
     * main documents, a label, the remaining documents and, while collapsed, a more row. A null or
     * empty list yields only a header without a date. Example: twelve main documents and no
     * supplements, collapsed, give a merged list of 12 and a size of min(9, 12) = 9. The loop adds
     * indices 1 to 8, so eight document rows follow, then the more row. An exception keeps the
     * rows added so far.
     */
    protected List<Object> generateRecyclerList(List<PdfDocumentArchived> list, List<PdfDocumentArchived> supplements, boolean allLoaded) {
        List<Object> ret = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            ret.add(new HeaderItem());
            return ret;
        }
        // The header date is read from the first entry after sortMainList moves the main document
        // to the front.
        try {
            //check if first doc is the main doc and sort if necessary
            list = sortMainList(list);

            //add top bar item with main doc
            ret.add(new HeaderItem(list.get(0).getReleaseDateFull()));

            //add main document
            ret.add(new DocumentItem(true, false, list.get(0), null, mDocumentClickListener));

            // The widget row always follows the main document, even when there is only one
            // document.
            ret.add(new SollazoWidgetItem());

            //add label item if necessary
            if (list.size() < 2) return ret;
            ret.add(new LabelItem());

            //add rest of docs
            List<PdfDocumentArchived> merged = new ArrayList<>(list);
            merged.addAll(supplements);
            Collections.sort(merged, PdfDocument.RELEASE_DATE_COMPARATOR);
            int size = allLoaded ? merged.size() : Math.min(KioskFragment.ITEMS_START_SIZE, merged.size());
            // Starts at 1, skipping the first entry of the date-sorted merged list.
            for (int i = 1; i < size; i++) {
                PdfDocumentArchived doc = merged.get(i);
                // Supplement status is decided by membership in the supplements list passed in.
                ret.add(new DocumentItem(false, supplements.contains(doc), doc, null, mDocumentClickListener));
            }

            //add "more" item if necessary
            if (! allLoaded) {
                // Added whenever collapsed, even when merged already fits within the cap.
                ret.add(new MoreItem());
            }
        } catch (Exception ex) {
        }
        return ret;
    }

    /**
     * Moves the first document that KioskModel marks as main-group to index 0, changing the given
     * list in place and returning it. Lists with fewer than two entries, or already headed by such
     * a document, come back untouched, and without any match the order is kept. loadItems passes a
     * copy, so the lists it was given are not reordered.
     */
    protected List<PdfDocumentArchived> sortMainList(List<PdfDocumentArchived> list) {
        //check if list can be sorted (size>=2, contains the main document)
        if (list == null || list.size() < 2) return list;

        if (KioskModel.get().isMainGroupDoc(list.get(0))) return list;

        //find main doc and remove it from the list and store it in separate var
        PdfDocumentArchived main = null;
        for (Iterator<PdfDocumentArchived> iter = list.iterator(); iter.hasNext(); ) {
            PdfDocumentArchived doc = iter.next();
            if (KioskModel.get().isMainGroupDoc(doc)) {
                main = doc;
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iter.remove();
                break; //stop the foreach since we found the main doc
            }
        }

        //add the main doc on index 0 of the list
        if (main != null) list.add(0, main);
        return list;
    }

    protected final DocumentClickListener mDocumentClickListener = new DocumentClickListener() {
        @Override
        public void onDocumentClick(DocumentHolder holder) {
            // Ignores clicks on holders that have no bound document.
            if (holder == null || holder.getDocumentItem() == null || holder.getDocumentItem().getDoc() == null)
                return;
            holder.getDocumentItem().getDoc();
            getMainActivity().handleDocumentClick(holder.getDocumentItem().getDoc());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with mAdapter and mLayoutManager, across configuration changes;
        // onCreateView still runs again for the new activity.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View ret = null;
        ret = inflater.inflate(R.layout.fragment_kiosk, container, false);
        mRecycler = ret.findViewById(R.id.kioskRecyclerView);
        setupView(savedInstanceState);
        return ret;
    }

    /**
     * Full-width rows take all mColumnCount spans and ordinary documents take one, so with three
     * columns the documents after the label fill rows of three. Returns 0 before an adapter exists
     * and for unknown types.
     */
    protected final GridLayoutManager.SpanSizeLookup mSpanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            if (mAdapter == null) return 0;
            switch (mAdapter.getItemViewType(position)) {
                case 1:
                    //header = full width
                    return mColumnCount;
                case 2:
                    //document = 1/columnCount width
                    return 1;
                case 3:
                    //main = full width
                    return mColumnCount;
                case 4:
                    //sollazo widget = full width
                    return mColumnCount;
                case 5:
                    //label = full width
                    return mColumnCount;
                case 6:
                    //more = full width
                    return mColumnCount;
            }
            return 0;
        }
    };

    @Nullable
    protected void setupView(@Nullable Bundle savedInstanceState) {
        // Read on every view creation, so a new configuration can give a different column count;
        // the retained layout manager only receives the new span count.
        mColumnCount = getResources().getInteger(R.integer.gridColumnCount);
        if (mLayoutManager == null) {
            mLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
            mLayoutManager.setSpanSizeLookup(mSpanSizeLookup);
        }
        mLayoutManager.setSpanCount(mColumnCount);
        mRecycler.setLayoutManager(mLayoutManager);
        //column spacing is derived from the issue cover width
        final int MAX_ISSUE_COVER_WIDTH = getResources().getDimensionPixelSize(R.dimen.kiosk_rc_issue_cover_width);
        // Added to the newly inflated RecyclerView on each call; AppUtils derives the spacing from
        // the column count and the cover width.
        mRecycler.addItemDecoration(new GridSpacingItemDecoration2(mColumnCount, AppUtils.getSpaceForGridColumn(getContext(), mColumnCount, MAX_ISSUE_COVER_WIDTH)));

        //fetch docs and suppl from KioskModel or just start with empty lists if KioskModel is not loaded yet.
        if (KioskModel.get().isLoaded()) {
            mDocsList = KioskModel.get().getMainDocuments();
            mSupplementsList = KioskModel.get().getSupplementDocuments();
        } else {
            mDocsList = new ArrayList<>();
            mSupplementsList = new ArrayList<>();
        }
        // The view always starts collapsed when it is built.
        loadItems(mDocsList, mSupplementsList, false);
        // mAdapter is set by loadItems above unless the fragment is not added or a list is null.
        mRecycler.setAdapter(mAdapter);
    }

    /**
     * Rebuilds rows from a copy of docs, so the reordering done by sortMainList stays local, and
     * always with an empty supplements list; the supplements argument is only checked for null.
     * Creates the adapter on first use and otherwise replaces its items.
     */
    protected void loadItems(List<PdfDocumentArchived> docs, List<PdfDocumentArchived> supplements, boolean allLoaded) {
        if (! isAdded()) return;
        if (docs == null || supplements == null) return;
        // Stored so the model-finished event can rebuild in the same collapsed or expanded state.
        mAllLoaded = allLoaded;
        if (mAdapter == null) {
            mAdapter = new KioskAdapter(generateRecyclerList(new ArrayList<>(docs), new ArrayList<PdfDocumentArchived>(), allLoaded), LayoutInflater.from(getContext()));
        } else {
            // The retained adapter inflates its rows with the current activity.
            mAdapter.mInflater = LayoutInflater.from(getContext());
            mAdapter.setItems(generateRecyclerList(new ArrayList<>(docs), new ArrayList<PdfDocumentArchived>(), allLoaded));
        }
    }


    @Override
    public void onDetach() {
        // Detaches the retained layout manager so it can be set on the next RecyclerView; a
        // GridLayoutManager can belong to only one RecyclerView at a time.
        mRecycler.setLayoutManager(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration runs on every resume; the receiver ignores events while the fragment is not
        // added.
        EV.register("evModelLoadingStarted", mEventReceiver);
        EV.register("evModelLoadingFinished", mEventReceiver);
        EV.register("evAutoDeleteEvent", mEventReceiver);
        EV.register("evArchivDeleteTaskDone", mEventReceiver);
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are not consumed by the kiosk.
        return false;
    }

    @Override
    public String getTagText() {
        return TAG;
    }

    class SollazoWidgetHolder extends BaseViewHolder {
        private WebView webView;

        public SollazoWidgetHolder(View v) {
            super(v);
            webView = v.findViewById(R.id.sollazo_web_view);
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        @Override
        public void setupView(Object item) {
            // A WebView that already has a URL was loaded on an earlier bind, so rebinding does
            // not request the widget again.
            if (webView.getUrl() != null) {
                return;
            }
            // The widget slot, config and region come from string resources; the request is built
            // on the WISBrochureService singleton and run by execute.
            WISBrochureService.getInstance().widget().activity(getActivity()).webView(webView).slot(App.get().getString(R.string.sollazo_slot)).config(App.get().getString(R.string.sollazo_config)).region(App.get().getString(R.string.sollazo_region)).execute();
        }

        @Override
        public void onClick(View view) {
        }
    }

    class SollazoWidgetItem {
        public SollazoWidgetItem() {

        }
    }

    class TopBarHolder2 extends BaseViewHolder {

        HeaderItem headerItem;

        View demoBtn;
        View calendarBtn;
        TextView issueDateText;
        Resources resources;
        String issuePrefix;
        public TopBarHolder2(View v) {
            super(v);
            // The row itself does not react to taps; only the two buttons forward to onClick.
            v.setClickable(false);
            v.setOnClickListener(null);
            demoBtn = v.findViewById(R.id.kioskTopBarDemoBtn);
            demoBtn.setOnClickListener(this);
            calendarBtn = v.findViewById(R.id.kioskTopBarCalendarBtn);
            calendarBtn.setOnClickListener(this);
            issueDateText = v.findViewById(R.id.kioskTopBarMainIssueDate);
            resources = v.getResources();
            // issuePrefix is a format string that setupView fills with the formatted date.
            if (resources.getBoolean(R.bool.isTablet))
                issuePrefix = resources.getString(R.string.kiosk_main_issue_prefix_tablet);
            else
                issuePrefix = resources.getString(R.string.kiosk_main_issue_prefix_phone);
        }
        @Override
        public void setupView(Object item) {
            if (! (item instanceof HeaderItem)) return;
            headerItem = (HeaderItem) item;
            Date d = headerItem.mainIssueDate;
            // Headers built for an empty list carry no date, so the text is left unchanged.
            if (d == null)
                return;
            issueDateText.setText(String.format(issuePrefix, DocumentHolder.SDF.format(d)));
        }

        @Override
        public void onClick(View v) {
            if (v == calendarBtn){
                // The calendar receives the model's full main document list, not the capped rows.
                getMainActivity().showCalendar(KioskModel.get().getMainDocuments());
            }else if(v==demoBtn){
                getMainActivity().showDemoView();
            }
        }
    }

    class LabelHolder extends BaseViewHolder {
        public LabelHolder(View v) {
            super(v);
        }

        @Override
        public void setupView(Object item) {

        }
        @Override
        public void onClick(View v) {
        }
    }

    class AllIssuesHolder extends BaseViewHolder {
        View allIssuesBtn;
        public AllIssuesHolder(View v) {
            super(v);
            v.setClickable(false);
            v.setOnClickListener(null);
            allIssuesBtn = v.findViewById(R.id.kioskItemAllIssuesBtn);
            allIssuesBtn.setOnClickListener(this);
        }
        @Override
        public void onClick(View v) {
            // Expands the list: passing true removes the nine-entry cap and the more row.
            loadItems(mDocsList, mSupplementsList, true);
        }

        @Override
        public void setupView(Object item) {

        }
    }

    class HeaderItem {
        /**
         * Null for the header shown when there are no documents.
         */
        Date mainIssueDate;

        public HeaderItem() {

        }

        public HeaderItem(Date mainIssueDate) {
            this.mainIssueDate = mainIssueDate;
        }
        @Override
        public String toString() {
            return "HeaderItem{" + "mainIssueDate=" + mainIssueDate + '}';
        }
    }
    class LabelItem {}
    class MoreItem {}
}
