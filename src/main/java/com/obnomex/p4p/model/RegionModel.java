/*
 * Keeps a main region plus added regions, each tied to a `PdfGroup`, and tracks which one is
 * selected. `regions` holds only the added regions, while `allRegions` also holds the main region,
 * placed first until sorted. Selection falls back to the main region whenever no added region
 * matches.
 */
package com.obnomex.p4p.model;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

public class RegionModel {

	private Vector<Region> regions;
	private Vector<Region> allRegions;
	private Region mainRegion;
	private Region selectedRegion;
	
	public RegionModel(String mainRegionCode, String mainRegionName, PdfGroup mainRegionGroup) {
		regions = new Vector<Region>();
		allRegions = new Vector<Region>();
		mainRegion = new Region(mainRegionCode, mainRegionName, mainRegionGroup);
		allRegions.add(mainRegion);
	}
	
	/**
	 * A region is added only when key, name and group are all non-null. Duplicate codes are
	 * accepted, and `selectRegion` then finds the first of them.
	 */
	public boolean addRegion(String key, String name, PdfGroup group) {
		if (key!= null && name != null && group!=null) {
			Region region = new Region(key, name, group);
			regions.add(region);
			allRegions.add(region);
			return true;
		} else {
			return false;
		}
	}

	public Vector<Region> getAllRegions() {
		return allRegions;
	}
	public Region getMain() {
		return mainRegion;
	}
	public Vector<Region> getRegions() {
		return regions;
	}
	public Region getSelectedRegion() {
		// Lazily defaults the selection to the main region.
		if (selectedRegion == null) selectedRegion = mainRegion;
		return selectedRegion;
	}
	public Region selectRegion(String regionId) {
		// A null code, the main region's code or an unknown code all select the main region.
		if (regionId != null && !mainRegion.code.equals(regionId)) {
			for (int i=0; i<regions.size(); i++) {
				Region region = regions.elementAt(i);
				if (region.code.equals(regionId)) {
					selectedRegion = region;
					return selectedRegion;
				}
			}
			selectedRegion = mainRegion;
		} else {
			selectedRegion = mainRegion;
		}
		return selectedRegion;
	}
	
	public void sortRegionsByName() {
		// Sorting `allRegions` can move the main region away from index 0.
		Collections.sort(regions, nameComparator);
		Collections.sort(allRegions, nameComparator);
	}
	
	private static Comparator<Region> nameComparator = new Comparator() {
		public int compare(Object o1, Object o2) {
			Region g1 = (Region) o1;
			Region g2 = (Region) o2;
			// Uses the default-locale `Collator`, so names compare by language rules rather than
			// by raw character codes.
			return Collator.getInstance().compare(g1.getName(), g2.getName());
		}
	};

	/**
	 * An inner, non-static class, so each region checks selection against the model that created
	 * it.
	 */
	public class Region {
		private String code;
		private String name;
		private PdfGroup group;
		
		public Region(String code, String name, PdfGroup group) {
			this.code = code;
			this.name = name;
			this.group = group;
		}

		public String getCode() {
			return code;
		}
		public PdfGroup getGroup() {
			return group;
		}
		public String getName() {
			return name;
		}
		public boolean isSelected() {
			// Compares by identity with the model's selection and may set that selection to the
			// main region as a side effect.
			return this == getSelectedRegion();
		}
	}
}
