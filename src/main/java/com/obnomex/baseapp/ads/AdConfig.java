package com.obnomex.baseapp.ads;

import java.util.HashMap;
import java.util.Map;

/**
 * Ad units of the swipe ads between the reader's pages. CloneApp.setupConfig() fills the unit ids
 * and the maps, keyed by the page slots of SWIPE_AD_IDX_TAB.
 */
public class AdConfig {

    public static String UNIT_ID_SWIPE_1_PHONE;
    public static String UNIT_ID_SWIPE_2_PHONE;
    public static String UNIT_ID_SWIPE_1_TABLET;
    public static String UNIT_ID_SWIPE_2_TABLET;

    /**
     * Slots of the ad pages in portrait; each entry is both the insert position and the key of
     * the unit-id maps, so it must equal the keys CloneApp puts there.
     */
    public static int[] SWIPE_AD_IDX_TAB = {3, 9};

    public static final Map<Integer, String> SWIPE_UNIT_ID_MAP_PHONE = new HashMap<>();
    public static final Map<Integer, String> SWIPE_UNIT_ID_MAP_TABLET = new HashMap<>();

    /**
     * The ad unit of the ad page at this slot, from the phone or the tablet map; null for a slot
     * that has none.
     */
    public static String getSwipeUnitID(Integer idx, boolean isPhone) {
        return (isPhone ? SWIPE_UNIT_ID_MAP_PHONE : SWIPE_UNIT_ID_MAP_TABLET).get(idx);
    }
}
