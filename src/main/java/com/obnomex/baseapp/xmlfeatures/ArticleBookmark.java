/*
 * Bookmark for a single article: the article id comes from the bookmark file's name and the
 * article data from the Article binary record stored in that file, with a bare Article built from
 * the bookmark's own id, page and issue whenever the record can't be used.
 */
package com.obnomex.baseapp.xmlfeatures;

import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

public class ArticleBookmark extends Bookmark {

	String articleId;
	Article article = null;
	
	ArticleBookmark(File f, BookmarksManager manager) {
		super(f, manager);
		// Drops the first character of the file name, splits on underscores and decodes the fifth
		// part, so "xa_b_c_d_e" yields the decoded "e".
		this.articleId = MerkzettelManager.decodeStringWithFallback(f.getName().substring(1).split("_")[4]);
		this.article = loadArticle();
	}

	public Article getArticle() {
		return this.article;
	}
	
	private Article loadArticle() {
		Article article = null;
		FileInputStream in = null;
		DataInputStream din = null;
		try {
			in = new FileInputStream(mFile);
			din = new DataInputStream(in);
			article = new Article(din); 
		}
		catch (Throwable t) {
			;
		}
		try {
			in.close();
			din.close();
		}
		catch (Throwable t) {			
		}
		// A failed read, or a record whose id, page or issue differs from the bookmark's, gives a
		// bare Article that loads its content lazily.
		if (article == null || !article.getArticleId().equals(this.articleId) || article.getPage() != this.mPageIdx || article.getPdfDocumentId() != this.mIssueId) {
			return new Article(this.articleId, this.mIssueId, this.mPageIdx); 
		}
		else {
			return article;
		}
	}
	
	@Override
	public void saveToFile(File dest) throws Exception {
		;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public String getFileName() {
		return null;
	}

	@Override
	protected int getFileNameParts() {
		return 5;
	}
	

	/**
	 * @return the articleId
	 */
	public String getArticleId() {
		return articleId;
	}
	

}
