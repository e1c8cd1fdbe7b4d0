package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Named numbers that tune a detector. A new instance holds the defaults for crossword detection on
 * a page image about 1000 px wide; a JSON object can override any of them. Fractions are of the
 * image width, coverages are 0..1, tolerances are per colour channel (0..255).
 */
public class DetectionParams {

    protected final Map<String, Number> mValues = new HashMap<String, Number>();

    public DetectionParams() {
        // scan grid over the page, visited row by row in the given stride
        mValues.put("numScanPointsVertical", 8);
        mValues.put("numScanPointsHorizontal", 6);
        mValues.put("divide", 2);
        // the start cell is looked for within this radius around a scan point
        mValues.put("scanRadius", 0.05);
        mValues.put("minBoxWidth", 0.012);
        // the start area must be mainly one background colour
        mValues.put("startCellMinBgMainColorCoverage", 0.5);
        mValues.put("startCellMinBgColorTotalCoverage", 0.6);
        mValues.put("startCellMainBgColorTolerance", 40);
        mValues.put("startCellMinStepBgCoverage", 0.95);
        mValues.put("startCellMinTotalBgCoverage", 0.9);
        // the neighbour cells are sampled inside their own expected box
        mValues.put("nextCellMinBgMainColorCoverage", 0.5);
        mValues.put("nextCellMinBgColorTotalCoverage", 0.6);
        mValues.put("nextCellMainBgColorTolerance", 40);
        mValues.put("nextCellMinStepBgCoverage", 0.95);
        mValues.put("nextCellMinTotalBgCoverage", 0.9);
    }

    public DetectionParams(JSONObject overrides) throws JSONException {
        this();
        Iterator<String> keys = overrides.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            mValues.put(key, overrides.getDouble(key));
        }
    }

    public DetectionParams set(String name, Number value) {
        mValues.put(name, value);
        return this;
    }

    /** An unknown name throws IllegalArgumentException. */
    public int getInt(String name) {
        return (int) Math.round(get(name).doubleValue());
    }

    public double getDouble(String name) {
        return get(name).doubleValue();
    }

    protected Number get(String name) {
        Number n = mValues.get(name);
        if (n == null) {
            throw new IllegalArgumentException("No detection parameter " + name);
        }
        return n;
    }
}
