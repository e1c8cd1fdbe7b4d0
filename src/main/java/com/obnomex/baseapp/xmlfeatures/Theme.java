/*
 * Holds one theme's id, title, search keywords and modification dates, plus its cached article
 * list and the subset the user has access to. A Theme is built from server JSON or from a
 * versioned binary stream written by save. updateFromArray finds this theme's counterpart in a
 * freshly loaded list, takes over its articles and sets the needsUpdate and needsUpdateDeleted
 * flags from date comparisons. reloadArticles puts accessible articles first and drops any without
 * a PDF document.
 */
package com.obnomex.baseapp.xmlfeatures;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for Themes and their articles
 */
public class Theme {

	/**
	 * Shared by every Theme, both to parse the server's date strings and to format the display
	 * string.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMAN); 
	
	private int themeId = -1;
	private String title = null;
	private String keywords = null;
	
	private Date lastModifiedDate = null;
	private List<Article> articles = new ArrayList<Article>(); 
	private List<Article> boughtArticles = new ArrayList<Article>();
	
	/**
	 * Starts true so a new theme counts as needing an update until articles load or
	 * updateFromArray finds its dates unchanged.
	 */
	private boolean updatePending = true;
	private boolean deletedUpdatePending = false;
	private Date lastDeletedDate = null;
	
	private boolean updating = false;
	
	public Theme(JSONObject json) throws JSONException, ParseException {
		
		themeId = json.optInt("id", -1);
		title = json.optString("name", "");
		keywords = json.optString("keywords", "");
		
		// An absent key leaves the date null; a value that does not match the format makes the
		// constructor throw ParseException.
		String lastModifiedDateString = json.optString("last_modified", null);
		if (lastModifiedDateString != null) {
			lastModifiedDate = dateFormat.parse(lastModifiedDateString);
		}
		
		String lastDeletedDateString = json.optString("last_deleted", null);
		if (lastDeletedDateString != null) {
			lastDeletedDate = dateFormat.parse(lastDeletedDateString);
		}
	}
	
	public Theme(DataInputStream stream) throws IOException, ParseException {
		// Version 1 streams end after the modified time and leave lastDeletedDate null; a date
		// saved as null comes back as a Date at time 0.
		int version = stream.readInt();
		
		themeId = stream.readInt();
		title = stream.readUTF();
		keywords = stream.readUTF();
		
		long tmpTime = stream.readLong();
		lastModifiedDate = new Date(tmpTime);
		
		if (version > 1) {
			tmpTime = stream.readLong();
			lastDeletedDate = new Date(tmpTime);
		}
	}
	
	public void save(DataOutputStream stream) throws IOException {
		// The field order must match the stream constructor; the version number tells it whether
		// the deleted time follows.
		stream.writeInt(2); // version
		
		stream.writeInt(themeId);
		stream.writeUTF(title);
		stream.writeUTF(keywords);
		
		if (lastModifiedDate != null)
			stream.writeLong(lastModifiedDate.getTime());
		else 
			stream.writeLong(0l);
		
		// version 2
		if (lastDeletedDate != null) 
			stream.writeLong(lastDeletedDate.getTime());
		else 
			stream.writeLong(0l);
	}
	
	
	/**
	 * Counts as changed when either date is null, they differ, or the new date is at or before
	 * time 0, e.g. two equal dates at time 0 still count as changed.
	 */
	private boolean isDateChanged(Date oldD, Date newD) {
		if (oldD == null || newD == null || !oldD.equals(newD) || (newD.getTime() <= 0))
			return true;
		
		return false;
	}
	
	/**
	 * Equality is by theme id alone, which lets indexOf in updateFromArray match a reloaded copy
	 * of the same theme.
	 */
	@Override
	public boolean equals(Object o) {
		return (o != null && o instanceof Theme && ((Theme)o).getThemeId() == getThemeId());
	}
	
	public int getThemeId() {
		return themeId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getPhrase() {
		return keywords;
	}
	
	public List<Article> getArticles() {
		return articles;
	}
	
	public int getUnreadArticlesCount() {
		int count = 0;
		for (Article a: articles) {
			if (a.unreadArticle())
				count++;
		}
		return count;
	}
	
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}
	
	public String getLastModifiedDateString() {
		Date d = ArticleManager.get().getLastModifiedDateForTheme(this);
		if (d != null && d.getTime() > 0 && articles.size() > 0) {  // don't display modified date if there are no cached articles
			return dateFormat.format(d);
		}
		return null;
	}
	
	public boolean needsUpdate() {
		return updatePending;
	}
	
	public boolean needsUpdateDeleted() {
		return deletedUpdatePending;
	}
	
	public boolean isUpdating() {
		return updating;
	}
	
	public void setUpdating(boolean updating) {
		this.updating = updating;
	}
	
	/**
	 * Does nothing when the list holds no theme with this id.
	 */
	public void updateFromArray(List<Theme> updatedArray) {
		int index = updatedArray.indexOf(this);
		if (index != -1) {
			Theme t = updatedArray.get(index);
			
			// deleted articles
			if ((lastDeletedDate != null && lastDeletedDate.getTime() > 0 && isDateChanged(t.lastDeletedDate, lastDeletedDate))
					|| t.deletedUpdatePending) 
			{
				// Reached when this theme has a deleted date above 0 that differs from the
				// counterpart's (or the counterpart has none), or when the counterpart was already
				// pending.
				deletedUpdatePending = true;
			} else {
				deletedUpdatePending = false;
			}
			
			// reloadAllArticles may clear updatePending, but the assignment below overrides it in
			// both branches.
			reloadArticles(t.articles);
			// An update is needed if this theme's modified date differs from the counterpart's or
			// from the date ArticleManager holds for this theme, or if either is missing.
			if (isDateChanged(t.lastModifiedDate, lastModifiedDate) || isDateChanged(ArticleManager.get().getLastModifiedDateForTheme(this), lastModifiedDate)) 
				updatePending = true;
			else 
				updatePending = false;
		}
	}
	

	public void reloadAllArticles(List<Article> updatedArticles) {
		// Sorts the caller's list in place by Article's natural ordering; the contains check below
		// then drops duplicates, keeping the first.
		Collections.sort(updatedArticles);
		
		// just set articles and not sort by bought yet
		articles.clear();
		
		for (Article a: updatedArticles) {
			if (!articles.contains(a)) 
				articles.add(a);
		}
		
		reloadBoughtArticles();
		// Cleared only when at least one article was loaded; an empty list leaves the flag as it
		// was.
		if (articles.size() > 0)
			updatePending = false;
	}
	
	public void reloadArticles(List<Article> updatedArticles) {
		List<Article> newArticleList = new ArrayList<Article>();

		reloadAllArticles(updatedArticles);
	
		// Accessible articles come first, then the rest in sorted order; contains keeps an
		// accessible article from appearing twice.
		newArticleList.addAll(boughtArticles);
		for (Article a: articles) {
			if (!newArticleList.contains(a) && a.getPdfDocument() != null)  // make sure that all values are valid, otherwise don't display the article
				newArticleList.add(a);
		}
		
		// version with sorting by bought articles
		articles.clear();
		articles.addAll(newArticleList);
	}
	
	public void reloadBoughtArticles() {
		// collect the articles the user has access to
		boughtArticles.clear();
		PdfDocument pdf = null;
		for (Article a: articles) {
			pdf = a.getPdfDocument();
			// Access is decided for each article's PDF document by the App's access check, so
			// App.get() must be non-null here.
			if (pdf != null && App.get().abo().hasDocAccess(pdf)) {
				boughtArticles.add(a);
			}
		}
	}
	
	public void removeArticles(Collection<Article> articlesToRemove) {
		articles.removeAll(articlesToRemove);
		boughtArticles.removeAll(articlesToRemove);
		
		// Unlike removeMissingArticles, this persists the shortened list through ArticleManager.
		ArticleManager.get().storeArticles(this, articles, false);
	}
	
	public boolean removeMissingArticles(List<Article> articlesToRemove) {
		boolean needsUiRefresh = false;
		if (articlesToRemove != null && articlesToRemove.size() > 0) {
			articles.removeAll(articlesToRemove);
			boughtArticles.removeAll(articlesToRemove);
			
			needsUiRefresh = true;
		}
		
		// Cleared even when nothing was removed, so a null or empty list still marks the deletion
		// check as done.
		deletedUpdatePending = false;
		return needsUiRefresh;
	}
}
