/*
 * Shows a list of PDF groups and lets the user switch each one on or off in the filter being
 * built. onCreate rebuilds the group list from the integer id list in the arguments. onCreateView
 * then sets up a vertical RecyclerView with one selectable row per group and wires the two bulk
 * buttons. Every row reads its selected state from mNewFilterBuilder when bound and writes back to
 * it when tapped, so the builder holds the selection and the rows only mirror it. The select-all
 * and unselect-all buttons change the builder first and then rebind every row.
 */
package com.obnomex.p4p.tmgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import java.util.List;

public class TMGSFilterPdfGroupsFragment extends TMGSBaseFilterFragment implements View.OnClickListener {

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         STATICS
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    public static final String FRAGMENT_TAG = "TMGSFilterOptionsFragment";

    /**
     * Argument key for the ArrayList<Integer> of group ids that onCreate turns into mGroups.
     */
    public static final String ARG_PDF_GROUP_IDS_ARRAY_LIST = "PDF_GROUP_IDS_ARRAY_LIST";

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         FIELDS
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    protected List<PdfGroup> mGroups;

    protected RecyclerView mRecyclerView;
    protected Adapter mAdapter;

    protected View mSelectAllBtn;
    protected View mUnselectAllBtn;

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         inits
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        // The fragment must be created with an arguments Bundle; if getArguments() returns null,
        // this line throws before any view exists.
        mGroups = PdfGroup.convertFromIdsArrayList(getArguments().getIntegerArrayList(ARG_PDF_GROUP_IDS_ARRAY_LIST));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated layout must contain the recycler view and both bulk buttons, since their
        // listeners are set without null checks.
        View root = inflater.inflate(R.layout.p4p_tmgs_filter_pdfplaces_popup, container, false);

        mRecyclerView = root.findViewById(R.id.tmgsGroupsFilterRecyclerView);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(llm);

        mSelectAllBtn = root.findViewById(R.id.tmgs_filter_select_all_issues);
        mSelectAllBtn.setOnClickListener(this);

        mUnselectAllBtn = root.findViewById(R.id.tmgs_filter_unselect_all_issues);
        mUnselectAllBtn.setOnClickListener(this);


        mRecyclerView.removeAllViews();
        // The adapter reads mGroups on demand, so it picks up the list built in onCreate without
        // copying it.
        mAdapter = new Adapter();
        mRecyclerView.setAdapter(mAdapter);

        return root;
    }

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         LifeCycle
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    @Override
    public void onResume() {
        super.onResume();
    }

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         Listeners
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Clicks are told apart by reference equality with the two stored buttons; any other view
        // is ignored.
        if (view == mSelectAllBtn){
            // Selecting all marks each shown group one by one, whereas unselecting uses the
            // builder's bulk call.
            for (PdfGroup g : mGroups){
                mNewFilterBuilder.setPdfGroupSelected(g, true);
            }
            // A full refresh rebinds every row, and setGroup then reloads each row's activated
            // state from the builder.
            mAdapter.notifyDataSetChanged();
        }
        else if (view == mUnselectAllBtn){
            mNewFilterBuilder.unselectAllPdfGroups();
            mAdapter.notifyDataSetChanged();
        }
    }

    ///////////////////////////////////////////////////
    //-----------------------------------------------
    //         ADAPTERS
    //-----------------------------------------------
    ///////////////////////////////////////////////////

    protected class Adapter extends RecyclerView.Adapter<Ivh>{

        /**
         * Stable ids come from group ids, so RecyclerView can keep row identity across
         * notifyDataSetChanged; the ids must be unique within mGroups.
         */
        protected Adapter(){
            this.setHasStableIds(true);
        }

        @Override
        public int getItemCount() {
            // A null list is shown as an empty list instead of failing.
            return mGroups == null ? 0 : mGroups.size();
        }

        @Override
        public long getItemId(int position) {
            // The id for a position is that group's id, and 0 when the list is null.
            return mGroups == null ? 0 : mGroups.get(position).getGroupId();
        }

        @Override
        public void onBindViewHolder(Ivh viewHolder, int position) {
            viewHolder.setGroup(mGroups.get(position));
        }

        @Override
        public Ivh onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.p4p_tmgs_selectable_list_item, parent, false);

            // Going through the protected factory lets a subclass supply its own Ivh subtype
            // without changing the adapter.
            return createItemViewHolder(view);
        }
    }

    /**
     * Builds a row holder for an inflated p4p_tmgs_selectable_list_item view.
     */
    protected Ivh createItemViewHolder(View view){
        return new Ivh(view);
    }

    /**
     * Row holder for one group; the whole row is the click target and its activated state shows
     * selection.
     */
    protected class Ivh extends RecyclerView.ViewHolder implements View.OnClickListener{

        protected View mView;

        protected PdfGroup mGroup;

        protected TextView mText;

        public Ivh(View view){
            super(view);

            mView = view;
            mView.setOnClickListener(this);

            mText = view.findViewById(R.id.tmgs_item_text);
        }

        @Override
        public void onClick(View view) {
            // The current state is read from the view, which setGroup last set from the builder,
            // so view and builder agree before the toggle.
            boolean wasSelected = mView.isActivated();

            // Builder and view are flipped together so they stay equal without a rebind.
            mNewFilterBuilder.setPdfGroupSelected(mGroup, !wasSelected);

            mView.setActivated(!wasSelected);

        }



        public void setGroup(PdfGroup group){
            this.mGroup = group;

            mText.setText(group.getName());
            // Activation is set from the builder on every bind, so a recycled view does not keep
            // the previous group's state.
            mView.setActivated(mNewFilterBuilder.isPdfGroupSelected(group));
        }
    }

}
