/*
 * Runs a Service whose binder serves the mark interface by delegating to the MerkzettelManager,
 * ArticleManager and CloudBookmarksManager singletons. Each method builds an Article or scans
 * bookmarks and turns a thrown error into false or a partial count, so no exception is sent back
 * to the caller. startSticky and stopSticky send start commands whose action decides whether
 * onStartCommand asks for a restart.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;

import java.util.Date;
import java.util.List;

public class MerkzettelService extends Service {

	//VARIABLES
	private final IMerkzettellInterface.Stub binder = new IMerkzettellInterface.Stub()
	{
		@Override
		public boolean addMerk(String articleId, int issueId, int pageId, long ts) throws RemoteException {
			try
			{
				Article article = new Article(articleId, issueId, pageId);
				// Success means the manager returned a non-null result; an error while building
				// the Article or reading its document, a null document included, is caught and
				// gives false.
				if (MerkzettelManager.get().addMerkzettel(article, article.getPdfDocument().getGroupId(), new Date(ts)) != null)
                    return  true;
			}
            catch (Throwable e)
			{

			}
			return  false;
		}

		@Override
		public boolean removeMerk(String merkId, int issueId) throws RemoteException
		{
			try
			{
				Article article = null;
				// Scans every local bookmark; when several match the issue and article id, the
				// last one wins.
				for (Bookmark b : MerkzettelManager.get().getAllBookmarks())
					if (b instanceof ArticleBookmark && b.getIssueId() == issueId && ((ArticleBookmark) b).getArticleId().equals(merkId))
						article = ((ArticleBookmark) b).getArticle();
				if (MerkzettelManager.get().removeMerkzettel(article) != null)
					return  true;
			}
            catch (Throwable e)
			{

			}
			return  false;
		}

		@Override
		public boolean hasMerk(int issueId, int page, String location) throws RemoteException
		{
			try
			{
				return MerkzettelManager.get().hasMerkzettel(issueId, page, location);
			}
			catch (Throwable e)
			{

			}
			return false;
		}

		@Override
		public boolean isArticleRead(String articleId)
		{
			return ArticleManager.get().isArticleRead(articleId);
		}

        @Override
        public boolean markArticleRead(String articleId, int issueId)
        {
            try
            {
                // Builds the Article with page -1; true means no exception was thrown, not that
                // the read state changed.
                Article article = new Article(articleId, issueId, -1);
				ArticleManager.get().markArticleAsRead(article);
                return  true;
            }
            catch (Throwable e)
            {

            }
            return  false;
        }

        @Override
        public boolean markArticleUnread(String articleId, int issueId)
        {
            try
            {
                Article article = new Article(articleId, issueId, -1);
                ArticleManager.get().unmarkArticleAsRead(article);
                return  true;
            }
            catch (Throwable e)
            {

            }
            return  false;
        }

		@Override
		public int getMerkNumber(int issueId) throws RemoteException
		{
			// Adds cloud bookmarks whose document id equals issueId to local bookmarks with that
			// issue id, so 2 cloud plus 3 local gives 5. Each source has its own try, so a failure
			// in one keeps the other's count plus whatever the failing loop had already added.
			int count = 0;

			try
			{
				List<CloudBookmark> cBookmarks = CloudBookmarksManager.get().getAllBookmarks(true);
				for (int i = 0; i < cBookmarks.size();i++)
				{
					if (cBookmarks.get(i).getPdfDocumentId() == issueId)
						count = count + 1;
				}
			}
			catch (Exception e)
			{

			}

			try
			{
				List<Bookmark> bookmarks = MerkzettelManager.get().getAllBookmarks();
				for (int i = 0; i < bookmarks.size(); i++)
				{
					if (bookmarks.get(i).getIssueId() == issueId)
						count = count + 1;
				}
			}
			catch (Exception e)
			{

			}

			return count;
		}
	};

	public static void startSticky(Context context)
	{
		Intent intent = new Intent(context, MerkzettelService.class);
		// "start" is the only action onStartCommand answers with START_STICKY.
		intent.setAction("start");
		context.startService(intent);
	}

	public static void stopSticky(Context context)
	{
		Intent intent = new Intent(context, MerkzettelService.class);
		intent.setAction("stop");
		// Also goes through startService; its only effect is that onStartCommand returns
		// START_NOT_STICKY.
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		try
		{
			// A null intent, which the system can deliver when it restarts a sticky service, or a
			// null action throws here and ends in START_NOT_STICKY.
			if (intent.getAction().equals("start"))
			{
				return START_STICKY;
			}
		}
		catch (Throwable e)
		{

		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent){
		return super.onUnbind(intent);
	}
}
