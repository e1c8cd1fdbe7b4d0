package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * What a TMGS query lets through: the PDF groups (issues of other groups are left out) and the
 * days from the start date to the end date, both days included; a null date leaves that side
 * open. A filter does not change; the Builder makes a changed copy.
 */
public class TMGSFilter {

    protected final List<PdfGroup> mPdfGroups;
    protected final Date mStartDate;
    protected final Date mEndDate;

    protected TMGSFilter(List<PdfGroup> pdfGroups, Date startDate, Date endDate) {
        mPdfGroups = Collections.unmodifiableList(new ArrayList<PdfGroup>(pdfGroups));
        mStartDate = startDate;
        mEndDate = endDate;
    }

    public List<PdfGroup> getAllPdfGroupsInFilter() {
        return mPdfGroups;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    /** The filter as the TMGS service reads it: group ids and the days in milliseconds. */
    JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray groups = new JSONArray();
        for (PdfGroup g : mPdfGroups)
            groups.put(g.getGroupId());
        json.put("groups", groups);
        if (mStartDate != null)
            json.put("startDate", mStartDate.getTime());
        if (mEndDate != null)
            json.put("endDate", mEndDate.getTime());
        return json;
    }

    public static class Builder {
        protected final List<PdfGroup> mPdfGroups = new ArrayList<PdfGroup>();
        protected Date mStartDate;
        protected Date mEndDate;

        /** Starts from the given filter, or from an empty one (no group, open dates) for null. */
        public Builder(TMGSFilter filter) {
            if (filter != null) {
                mPdfGroups.addAll(filter.mPdfGroups);
                mStartDate = filter.mStartDate;
                mEndDate = filter.mEndDate;
            }
        }

        public Builder setPdfGroupSelected(PdfGroup group, boolean selected) {
            boolean present = isPdfGroupSelected(group);
            if (selected && !present) {
                mPdfGroups.add(group);
            } else if (!selected && present) {
                for (int i = mPdfGroups.size() - 1; i >= 0; i--) {
                    if (mPdfGroups.get(i).getGroupId() == group.getGroupId())
                        mPdfGroups.remove(i);
                }
            }
            return this;
        }

        public boolean isPdfGroupSelected(PdfGroup group) {
            for (PdfGroup g : mPdfGroups) {
                if (g.getGroupId() == group.getGroupId())
                    return true;
            }
            return false;
        }

        public Builder unselectAllPdfGroups() {
            mPdfGroups.clear();
            return this;
        }

        public Builder setDates(Date startDate, Date endDate) {
            mStartDate = startDate;
            mEndDate = endDate;
            return this;
        }

        public TMGSFilter build() {
            return new TMGSFilter(mPdfGroups, mStartDate, mEndDate);
        }
    }
}
