package com.obnomex.p4p.tmgs;

import com.obnomex.p4p.model.PdfGroup;

import java.util.Date;
import java.util.List;

/**
 * What a TMGSFilterController offers to choose from: the earliest day and the PDF groups.
 */
public interface TMGSFilterControllerDataProvider {
    Date getMinSearchDate();

    List<PdfGroup> getSearchablePdfGroups();
}
