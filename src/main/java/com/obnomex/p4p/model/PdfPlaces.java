package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The PDF places feed: all groups with their documents. Relative URLs in the feed are taken
 * relative to the feed's own URL.
 */
public class PdfPlaces {

	protected String mSourceUrl;
	protected List<PdfGroup> mGroups = new ArrayList<PdfGroup>();

	/**
	 * @param sourceUrl the URL the feed was read from (as configured, before any mapping)
	 */
	public static PdfPlaces fromJSON(JSONObject json, String sourceUrl) throws JSONException {
		PdfPlaces p = new PdfPlaces();
		p.mSourceUrl = sourceUrl;
		JSONArray groups = json.getJSONArray("groups");
		for (int i = 0; i < groups.length(); i++)
			p.mGroups.add(PdfGroup.fromJSON(groups.getJSONObject(i), null, p));
		return p;
	}

	/** url as an absolute URL; a relative one is resolved against the feed's URL */
	public String absoluteUrl(String url) {
		if (url == null || url.length() == 0 || mSourceUrl == null)
			return url;
		try {
			return new URL(new URL(mSourceUrl), url).toString();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	/** the top-level groups */
	public List<PdfGroup> getGroups() {
		return mGroups;
	}

	/** a group or sub group by id */
	public PdfGroup findGroupById(int id) {
		return findGroup(mGroups, id);
	}

	private static PdfGroup findGroup(List<PdfGroup> groups, int id) {
		for (PdfGroup g : groups) {
			if (g.getGroupId() == id)
				return g;
			PdfGroup sub = findGroup(g.getSubGroups(), id);
			if (sub != null)
				return sub;
		}
		return null;
	}

	/** a document of any group or sub group by id; null for null or an unknown id */
	public PdfDocument findDocumentById(Integer id) {
		if (id == null)
			return null;
		for (PdfDocument doc : getAllDocs()) {
			if (doc.getId() == id)
				return doc;
		}
		return null;
	}

	/** the documents of all groups and sub groups */
	public List<PdfDocument> getAllDocs() {
		List<PdfDocument> all = new ArrayList<PdfDocument>();
		collect(mGroups, all);
		return all;
	}

	private static void collect(List<PdfGroup> groups, List<PdfDocument> into) {
		for (PdfGroup g : groups) {
			into.addAll(g.getDocuments());
			collect(g.getSubGroups(), into);
		}
	}
}
