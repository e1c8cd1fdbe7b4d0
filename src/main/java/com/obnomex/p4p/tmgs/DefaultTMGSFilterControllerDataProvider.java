package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Offers the app's PDF places: every top-level group, from the release day of the oldest issue.
 */
public class DefaultTMGSFilterControllerDataProvider implements TMGSFilterControllerDataProvider {

    @Override
    public Date getMinSearchDate() {
        Date min = null;
        if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
            for (PdfDocument doc : App.get().getState().getPdfPlaces().getAllDocs()) {
                Date d = doc.getReleaseDateFull();
                if (d != null && (min == null || d.before(min)))
                    min = d;
            }
        }
        return min;
    }

    @Override
    public List<PdfGroup> getSearchablePdfGroups() {
        if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null)
            return App.get().getState().getPdfPlaces().getGroups();
        return new ArrayList<PdfGroup>();
    }
}
