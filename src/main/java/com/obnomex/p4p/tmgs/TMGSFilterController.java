package com.obnomex.p4p.tmgs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The filter buttons of a TMGS screen: the dates button offers the day ranges of DATE_OPTIONS,
 * the issues button the PDF groups of the data provider (TMGSFilterPdfGroupsFragment). A chosen
 * filter becomes the current one and is reported to the callback.
 */
public class TMGSFilterController implements View.OnClickListener {

    /** The day ranges offered, in TMGSDateOption's format. */
    public static final String DATE_OPTIONS = "0,0d,1d,3d,1w,1m,3m,6m,1y";

    public interface Callback {
        void onFiltersChanged(TMGSFilter filter);

        /** The fragment whose child fragment manager shows the filter popups. */
        Fragment getFragment();
    }

    protected final Callback mCallback;
    protected TMGSFilterControllerDataProvider mDataProvider = new DefaultTMGSFilterControllerDataProvider();
    protected TMGSFilter mCurrentFilter;
    protected TMGSFilter mPreviousFilter;

    public TMGSFilterController(ViewGroup root, Callback callback) {
        mCallback = callback;
        View dates = root.findViewById(R.id.tmgsFilterBtnDates);
        if (dates != null)
            dates.setOnClickListener(this);
        View issues = root.findViewById(R.id.tmgsFilterBtnIssues);
        if (issues != null)
            issues.setOnClickListener(this);
    }

    public void setTMGSFilterControllerDataProvider(TMGSFilterControllerDataProvider provider) {
        mDataProvider = provider;
    }

    public TMGSFilter getCurrentFilter() {
        return mCurrentFilter;
    }

    public TMGSFilter getPreviousFilter() {
        return mPreviousFilter;
    }

    /** Makes the filter the current one; with notify the callback is told of it. */
    public void setFilter(TMGSFilter filter, boolean notify) {
        mPreviousFilter = mCurrentFilter;
        mCurrentFilter = filter;
        if (notify)
            mCallback.onFiltersChanged(filter);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tmgsFilterBtnDates)
            showDateOptions(v.getContext());
        else if (v.getId() == R.id.tmgsFilterBtnIssues)
            showPdfGroups();
    }

    protected void showDateOptions(Context ctx) {
        final List<TMGSDateOption> options = TMGSDateOption.parseOptions(DATE_OPTIONS, mDataProvider.getMinSearchDate(),
                new Date(TMGSManager.get().getTimestampMillis()));
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = options.get(i).getOptionText(ctx);
        new AlertDialog.Builder(ctx).setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TMGSDateOption option = options.get(which);
                setFilter(new TMGSFilter.Builder(mCurrentFilter).setDates(option.getStartDate(), option.getEndDate()).build(), true);
            }
        }).show();
    }

    protected void showPdfGroups() {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (PdfGroup g : mDataProvider.getSearchablePdfGroups())
            ids.add(g.getGroupId());
        Bundle args = new Bundle();
        args.putIntegerArrayList(TMGSFilterPdfGroupsFragment.ARG_PDF_GROUP_IDS_ARRAY_LIST, ids);
        TMGSFilterPdfGroupsFragment popup = new TMGSFilterPdfGroupsFragment();
        popup.setArguments(args);
        popup.setup(this);
        popup.show(mCallback.getFragment().getChildFragmentManager(), TMGSFilterPdfGroupsFragment.FRAGMENT_TAG);
    }
}
