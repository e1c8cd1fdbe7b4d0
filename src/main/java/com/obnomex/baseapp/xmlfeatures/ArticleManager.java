/*
 * Keeps a per-directory store of article data behind a singleton created by init. The store holds
 * which articles were read, the last-modified date per theme, serialized article lists per theme
 * and cached JSON content per article. Content comes from the server by POSTing a JSON list of
 * document/article pairs to the URL from getUrl, either in fetchArticle or in ArticleUpdateTask on
 * an AsyncTask. Matching response objects are merged into each Article's JSON, written to disk and
 * loaded into the article. isArticleValid tries disk, PdfMedia and loaded themes before falling
 * back to a server update. Read-state changes and update results reach registered listeners, and
 * update results are also posted as events.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.ZipDir;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ArticleManager
{

    /**
     * The first two names are posted by notifyArticlesUpdated with the collection of articles as
     * payload, one on success and one on failure.
     */
    public static final String EV_ARTICLES_UPDATE_DONE			= "EvArticlesUpdated";
    public static final String EV_ARTICLES_UPDATE_FAILED		= "EvArticlesUpdateFailed";
    public static final String EV_RELATED_ARTICLES_UPDATE       = "EvRelatedArticlesUpdate";

    /**
     * Set only by init; get returns null until init has run, and each init call replaces it with a
     * fresh instance that rereads its files.
     */
    private static ArticleManager instance;

    /**
     * Static fallback URL set by setupArticleManagerFromReader; getUrl returns it only when the
     * app, its state or the main JSON is null.
     */
    protected static String mArticlesUrl = null;

    /**
     * Root for every file this class writes: .artreads, .themeUpdateDates, .theme<themeId> and
     * .article<articleId>.<pdfDocId>.
     */
    private File 					directory = null;
    /**
     * Read-state keys in the form built by getUniqueArticleID, mirrored to .artreads on each
     * change and guarded by the instance lock of the synchronized methods.
     */
    private List<String>           readArticleIds;
    /**
     * Theme id to last-modified date, loaded in the constructor and rewritten in full by
     * saveThemeUpdateDate.
     */
    private SparseArray<Date> 		themeUpdateDates;
    /**
     * Listeners are weak keys, so one with no other strong reference can be dropped by the garbage
     * collector without removeListener; the values are unused.
     */
    private WeakHashMap<ArticleManagerListener, Void> listeners = new WeakHashMap<>();

    /**
     * PdfMedia per PDF document id, filled by getMediaForPdfDocument when useCache is true and
     * emptied by clearCache.
     */
    private SparseArray<PdfMedia> mediaCache = new SparseArray<>();

    private ArticleManager(String path)
    {
        // The directory is created before any file is read. Both collections are created before
        // loading because loadReadArticles and the date loop write into them.
        directory = new File(path);
        if (!directory.exists())
            directory.mkdirs();


        // read the read-article ids and the theme update dates
        {
            readArticleIds = new ArrayList<>();
            themeUpdateDates = new SparseArray<>();

            loadReadArticles();

            themeUpdateDates.clear();
            FileInputStream fmIs = null;
            DataInputStream fmDIs = null;
            try
            {
                // Layout: int count, then per entry an int theme id and a long epoch-millisecond
                // time. A missing file leaves the map empty; a read failure midway keeps the
                // entries read so far.
                File file = new File(directory, ".themeUpdateDates");
                if (file.exists())
                {
                    fmIs = new FileInputStream(file);
                    fmDIs = new DataInputStream(fmIs);
                    int size = fmDIs.readInt();
                    for (int i = 0; i < size; i++)
                    {
                        themeUpdateDates.put(fmDIs.readInt(), new Date(fmDIs.readLong()));
                    }

                }
            }
            catch (Throwable th)
            {

            }
            finally
            {
                try
                {
                    fmIs.close();
                    fmDIs.close();
                }
                catch (Throwable th)
                {

                }
            }
        }

    }

    /**
     * Writes the list in the same layout as storeArticles (int count, then each Article.save
     * record) to the named file in the managed directory, replacing earlier content. A null list
     * writes a count of 0. Returns the file, or null when opening or writing throws.
     */
    public File serializeArticlesToFile( List<Article> articles, String fileName )
    {
        File file = null;
        FileOutputStream fmOs = null;
        DataOutputStream fmDOs = null;
        try
        {
            file = new File(directory, fileName);
            fmOs = new FileOutputStream(file, false);
            fmDOs = new DataOutputStream(fmOs);
            if( articles != null )
            {
                fmDOs.writeInt(articles.size());
                for( int i = 0; i < articles.size(); i++ )
                {
                    Article article = articles.get(i);
                    article.save( fmDOs );
                }
            }
            else
            {
                fmDOs.writeInt( 0 );
            }

        }
        catch (Throwable th)
        {
            try
            {
                fmOs.close();
                fmDOs.close();
            }
            catch (Throwable th1)
            {

            }
            return null;
        }
        try
        {
            fmOs.close();
            fmDOs.close();
        }
        catch (Throwable th1)
        {

        }

        return file;
    }

    /**
     * Prefers the "Articles" parameter from the app state's main JSON. Once that JSON exists, its
     * value is returned as is, even if null, and mArticlesUrl is not consulted.
     */
    public static String getUrl()
    {
        if( App.get() != null )
        {
            if( App.get().getState() != null )
            {
                if( App.get().getState().getMainJSON() != null )
                {
                    return App.get().getState().getMainJSON().getParameters().get("Articles");
                }
            }
        }
        return mArticlesUrl;
    }

    public static ArticleManager get()
    {
        return instance;
    }

    /**
     * Must run before get is used; a second call builds a new instance without the old one's
     * listeners or media cache.
     */
    public static void init( String path )
    {
        instance = new ArticleManager( path );
    }

    public void setupArticleManagerFromReader( String url )
    {
        mArticlesUrl = url;
    }

    /**
     * Adding the same listener twice keeps one entry, since listeners are map keys.
     */
    public synchronized void addListener( ArticleManagerListener listener )
    {
        synchronized ( listeners )
        {
            listeners.put( listener, null );
        }
    }

    /**
     * Only the in-memory PdfMedia cache is emptied; files on disk are untouched.
     */
    public void clearCache()
    {
        mediaCache.clear();
    }

    /**
     *
     * fetch a single article
     * @param pdfDocId the id of the document
     * @param articleId the id of the article
     */
    public Article fetchArticle(int pdfDocId, String articleId )
    {
        // The POST runs on the calling thread and blocks until it completes; any exception,
        // including a JSON parse error, is swallowed and null is returned.
        Article resultArticle = null;
        try
        {
            String urlString = getUrl();

            // Request body: form parameter "articles" holding
            // {"articles":[{"document":pdfDocId,"article":articleId}]}, the same shape
            // ArticleUpdateTask sends for several articles.
            JSONArray aMetaJs = new JSONArray();
            JSONObject tmp = new JSONObject();
            tmp.put("document", pdfDocId);
            tmp.put("article", articleId);
            aMetaJs.put(tmp);

            JSONObject metaJS = new JSONObject();
            metaJS.put("articles", aMetaJs);

            HashMap<String, String> paras = new HashMap<String, String>();
            String js = metaJS.toString();
            paras.put( "articles", js );

            HttpHelper.Response<String> httpRsp = HttpHelper.RequestPost( urlString, paras );

            if( httpRsp.httpOK() == true )
            {

                String strRsp2 = httpRsp.getContent();

                // An empty response makes charAt(0) throw, which the catch turns into a null
                // result; a non-array response also yields null.
                if (strRsp2.trim().charAt(0) == '[') //is Array
                {

                    JSONArray arts = new JSONArray(strRsp2);
                    for (int i = 0; i < arts.length(); i++)
                    {
                        JSONObject art = arts.getJSONObject(i);
                        String artId = art.optString("articleIdIn", "-1");
                        int pdfID = art.optInt("document_id", -1);

                        // Entries are matched by their "articleIdIn" and "document_id" fields. If
                        // several match, each is stored in turn and the last one is returned.
                        if( articleId.equals(artId) == true && pdfDocId == pdfID )
                        {
                            Article newArticle = new Article( articleId, pdfID, art.optInt("page", 0));
                            JSONObject artJS = newArticle.getJSONObject();
                            // Every key of the server object is copied into the new article's own
                            // JSON, overwriting same-named keys, so the stored file holds the
                            // merged object.
                            Iterator<String> keys = art.keys();
                            while( keys.hasNext() )
                            {
                                String key = keys.next();
                                artJS.put( key, art.get(key) );
                            }

                            resultArticle = newArticle;
                            //store the json content

                            storeArticleContent(newArticle, artJS);

                            //load the content
                            newArticle.loadContent( artJS );

                        }
                    }
                }
            }
        }
        catch( Exception e )
        {

        }
        return resultArticle;
    }

    /**
     * Returns null for a null theme or one with no recorded date.
     */
    public Date getLastModifiedDateForTheme( Theme theme )
    {
        if (theme != null)
        {
            return themeUpdateDates.get(theme.getThemeId());
        }
        return null;
    }

    /**
     * Uses the cache, so a media found once is reused until clearCache.
     */
    public PdfMedia getMediaForPdfDocument( PdfDocument document )
    {
        return getMediaForPdfDocument(document, true);
    }

    /**
     * Reads .theme<themeId> as written by storeArticles. A missing file gives an empty list; a
     * read failure returns the articles read up to that point.
     */
    public List<Article> getStoredArticles( Theme theme )
    {
        List<Article> result = new ArrayList<>();
        if (theme != null)
        {
            FileInputStream fmIs = null;
            DataInputStream fmDIs = null;
            try
            {
                String fileName = ".theme" + theme.getThemeId();
                File file = new File(directory, fileName);

                if( file.exists() == true )
                {
                    fmIs = new FileInputStream(file);
                    fmDIs = new DataInputStream(fmIs);
                    int articlesCount = fmDIs.readInt();
                    for( int i = 0; i < articlesCount; i++ )
                    {
                        Article art = new Article( fmDIs );
                        result.add( art );
                    }
                }
            }
            catch (Throwable th)
            {
            }
            finally
            {
                try
                {
                    fmIs.close();
                    fmDIs.close();
                }
                catch (Throwable th)
                {
                }
            }
        }
        return result;
    }

    /**
     * Combines the ids by multiplying: article "12" in document 5 gives "60". The article id is
     * assigned before parsing, so a non-numeric id such as "a7" makes parseInt throw and "a7" is
     * returned unchanged.
     */
    protected String getUniqueArticleID( Article article )
    {
        String docId = "";
        try
        {
            // falls back to the plain article id if it is not numeric
            docId = article.getArticleId();
            int aId = Integer.parseInt( docId );
            aId *= article.getPdfDocumentId();
            docId = aId + "";
        }
        catch( Exception e )
        {

        }

        return docId;
    }

    /**
     * An id of "-1" is never counted as read.
     */
    public synchronized boolean isArticleRead( Article article )
    {
        if( article == null || article.getArticleId().equals("-1") )
            return false;

        String id = getUniqueArticleID( article );
        return readArticleIds.contains(id);
    }

    /**
     * Compares the given string directly with the stored keys, without applying
     * getUniqueArticleID.
     */
    public synchronized boolean isArticleRead( String articleId )
    {
        if( articleId.equals("-1") )
            return false;

        return readArticleIds.contains(articleId);
    }

    /**
     * Returns true when the article has a PDF document and its content is present or can be loaded
     * from three sources tried in order: the stored .article file, the document's PdfMedia, then a
     * matching article in ThemenMonitorManager's themes. Otherwise it returns false, and with
     * updateArticle set it first queues a server update whose outcome arrives later through
     * listeners and events. An article without a PDF document gives false in every case.
     */
    public boolean isArticleValid( Article a, boolean updateArticle )
    {
        if( a == null )
            return false;

        if( a.getPdfDocument() != null )
        {
            boolean needsUpdate = false;
            if( a.articleContentIsPresent() == false )
            {
                //load stored content
                JSONObject jsonObject = null;
                FileInputStream fmIs = null;
                DataInputStream fmDIs = null;

                try
                {
                    // Same file name storeArticleContent writes: a single writeUTF string of the
                    // article JSON.
                    String fileName = ".article" + a.getArticleId() + "." + a.getPdfDocumentId();
                    File file = new File(directory, fileName);

                    if( file.exists() == true )
                    {
                        fmIs = new FileInputStream(file);
                        fmDIs = new DataInputStream(fmIs);

                        String jsonString = fmDIs.readUTF();
                        jsonObject = new JSONObject( jsonString );
                    }
                }
                catch( Throwable th )
                {

                }
                finally
                {
                    try
                    {
                        fmIs.close();
                        fmDIs.close();
                    }
                    catch( Throwable th )
                    {

                    }
                }



                if( jsonObject != null )
                    a.loadContent( jsonObject );

                if( a.articleContentIsPresent() == false )
                {
                    // try the pdf media as alternative source
                    if( App.get() != null )
                        if( App.get().getState() != null )
                            if( App.get().getState().getPdfPlaces() != null )
                            {
                                PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById( a.getPdfDocumentId() );
                                // Goes through the singleton and its media cache; a null document
                                // or one whose zip is not ready yields null media.
                                a.loadContent( ArticleManager.get().getMediaForPdfDocument(doc));
                            }

                    if( a.articleContentIsPresent() == false )
                    {
                        String articleId = a.getArticleId();
                        int pageCount = a.getPage();
                        int pdfId = a.getPdfDocumentId();

                        jsonObject = null;

                        if( ThemenMonitorManager.get() != null )
                            if( ThemenMonitorManager.get().getThemes() != null )
                            {
                                themeLoop:
                                for( Theme theme: ThemenMonitorManager.get().getThemes() )
                                {
                                    for( Article article: theme.getArticles() )
                                    {
                                        // A theme article counts as the same when article id, page
                                        // and PDF document id all match; the first hit ends both
                                        // loops.
                                        boolean isSame = article.getArticleId().equals( articleId ) && article.getPage() == pageCount;
                                        isSame = isSame && ( article.getPdfDocumentId() == pdfId );
                                        if( isSame == true )
                                        {
                                            jsonObject = article.getJSONObject();
                                            break themeLoop;
                                        }
                                    }
                                }

                            }

                        if( jsonObject != null )
                            a.loadContent( jsonObject );

                        if( a.articleContentIsPresent() == false )
                        {
                            needsUpdate = true;
                        }
                    }

                }
            }

            if( needsUpdate == false )
                return true;
        }

        if( updateArticle == true )
        {
            List<Article> aUp = new ArrayList<>();
            aUp.add( a );
            // updateArticle is true here and is passed as altThreads, so the task runs on
            // AsyncTask.THREAD_POOL_EXECUTOR in parallel with other tasks.
            updateArticles( aUp, updateArticle );
        }


        return false;
    }

    /**
     * The file is rewritten and listeners notified only when the key was not present yet.
     */
    public synchronized void markArticleAsRead( Article article )
    {
        if( article == null || article.getArticleId().equals("-1") )
            return;

        String uArticleId = getUniqueArticleID( article );

        if (readArticleIds.contains(uArticleId) == false )
        {
            readArticleIds.add(uArticleId);
            saveReadArticles();
            notifyArticleReadUpdated(article);
        }
    }

    /**
     * Deletes only the cached content file; the article's loaded content and the theme lists stay
     * as they are, and a missing file is ignored.
     */
    public void removeArticleData( Article a )
    {
        if( a == null )
            return;

        try
        {
            String fileName = ".article" + a.getArticleId() + "." + a.getPdfDocumentId();
            File file = new File(directory, fileName);
            file.delete();
        }
        catch( Throwable th )
        {

        }
    }

    public void removeListener( ArticleManagerListener listener )
    {
        synchronized ( listeners )
        {
            if ( listeners.keySet().contains( listener ) )
            {
                listeners.remove( listener );
            }
        }
    }

    /**
     * Overwrites .article<articleId>.<pdfDocId> with the JSON text. writeUTF limits the text to
     * 65535 encoded bytes; a longer one throws, and the exception is swallowed.
     */
    public void storeArticleContent(Article article, JSONObject articleContent )
    {
        if( article != null && articleContent != null )
        {
            FileOutputStream fmOs = null;
            DataOutputStream fmDOs = null;
            try
            {
                String fileName = ".article" + article.getArticleId() + "." + article.getPdfDocumentId();
                File file = new File(directory, fileName);
                fmOs = new FileOutputStream(file, false);
                fmDOs = new DataOutputStream(fmOs);
                fmDOs.writeUTF(articleContent.toString());
            }
            catch (Throwable th)
            {

            }
            finally
            {

                try
                {
                    fmOs.close();
                    fmDOs.close();
                }
                catch (Throwable th)
                {

                }
            }
        }
    }

    /**
     * Overwrites .theme<themeId> with the list, writing count 0 for null. With updateDate the
     * theme's last-modified date is then recorded, unless writing the articles threw first;
     * saveThemeUpdateDate ignores a null date.
     */
    public void storeArticles(Theme theme, List<Article> articles, boolean updateDate )
    {
        if (theme != null)
        {
            FileOutputStream fmOs = null;
            DataOutputStream fmDOs = null;
            try
            {
                String fileName = ".theme" + theme.getThemeId();
                File file = new File(directory, fileName);
                fmOs = new FileOutputStream(file, false);
                fmDOs = new DataOutputStream(fmOs);
                if( articles != null )
                {
                    fmDOs.writeInt(articles.size());
                    for( int i = 0; i < articles.size(); i++ )
                    {
                        Article article = articles.get(i);
                        article.save( fmDOs );
                    }
                }
                else
                {
                    fmDOs.writeInt( 0 );
                }

                if( updateDate == true )
                {
                    saveThemeUpdateDate(theme.getLastModifiedDate(), theme);
                }


            }
            catch (Throwable th)
            {

            }
            finally
            {

                try
                {
                    fmOs.close();
                    fmDOs.close();
                }
                catch (Throwable th)
                {

                }
            }
        }
    }

    /**
     * Clears every key, in both unique and plain form, and rewrites the file; listeners are not
     * notified.
     */
    public synchronized void unmarkAllArticlesAsRead()
    {
        readArticleIds.clear();
        saveReadArticles();
    }

    public synchronized void unmarkArticleAsRead( Article article )
    {
        if( article == null || article.getArticleId().equals("-1") )
            return;
        String uArticleId = getUniqueArticleID( article );

        if( readArticleIds.contains(uArticleId) == true )
        {
            readArticleIds.remove(uArticleId);
            saveReadArticles();
            notifyArticleReadUpdated(article);
        }
        else if( readArticleIds.contains(article.getArticleId()) == true )
        {
            String artId = article.getArticleId();
            readArticleIds.remove(artId);
            saveReadArticles();
            notifyArticleReadUpdated(article);
        }
    }

    /**
     * With altThreads the task runs on the shared thread pool; otherwise execute uses AsyncTask's
     * default executor, which runs tasks one at a time. AsyncTask requires execute to be called on
     * the main thread.
     */
    public void updateArticles(List<Article> articles, boolean altThreads)
    {
        AsyncTask task = new ArticleUpdateTask(articles );
        if (altThreads == true )
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    /**
     * Both callbacks run inside synchronized(listeners). articlesReadUpdated runs on the thread
     * that changed read state; articleUpdated runs on the main thread from onPostExecute, once per
     * article.
     */
    public interface ArticleManagerListener
    {
        void articlesReadUpdated( Article article );
        void articleUpdated( Article article, boolean success);
    }

    /**
     * Prefers .artreads (int count, then UTF strings). If only the legacy .artread exists (int
     * count, then int ids), each int becomes its decimal string; with neither file the list stays
     * empty.
     */
    private synchronized void loadReadArticles()
    {
        readArticleIds.clear();
        FileInputStream fmIs = null;
        DataInputStream fmDIs = null;
        try
        {
            boolean convertOld = false;
            File file = new File(directory, ".artreads");
            if( file.exists() == false )
            {
                file = new File(directory, ".artread");
                if( file.exists() == true )
                    convertOld = true;
                else
                    return;
            }

            fmIs = new FileInputStream(file);
            fmDIs = new DataInputStream(fmIs);

            int count = fmDIs.readInt();
            for( int i = 0; i < count; i++ )
            {
                if( convertOld == true )
                {
                    int read = fmDIs.readInt();
                    String add = Integer.toString( read );
                    readArticleIds.add( add );
                }
                else
                {
                    readArticleIds.add( fmDIs.readUTF() );
                }
            }

            // Conversion runs only after every legacy entry was read, so a failed read leaves the
            // legacy file in place for the next start.
            if( convertOld == true )
            {
                saveReadArticles();
                file.delete();
            }
        }
        catch (Throwable th)
        {
        }
        finally
        {
            try
            {
                fmIs.close();
                fmDIs.close();
            }
            catch (Throwable th)
            {

            }
        }
    }

    /**
     * Rewrites the whole list on each call; the file is truncated when opened, so a failure midway
     * leaves only the entries written so far.
     */
    private synchronized void saveReadArticles()
    {
        FileOutputStream fmOs = null;
        DataOutputStream fmDOs = null;
        try
        {
            File file = new File(directory, ".artreads");
            fmOs = new FileOutputStream(file, false);
            fmDOs = new DataOutputStream(fmOs);
            fmDOs.writeInt( readArticleIds.size() );
            for( int i = 0; i < readArticleIds.size(); i++ )
            {
                fmDOs.writeUTF( readArticleIds.get(i) );
            }

        }
        catch( Throwable th )
        {

        }
        finally
        {
            try
            {
                fmOs.close();
                fmDOs.close();
            }
            catch( Throwable th1 )
            {

            }
        }
    }

    /**
     * notifies all listeners
     */
    private void notifyArticleReadUpdated( Article article )
    {
        // Listeners are copied first so a callback can add or remove listeners without breaking
        // the iteration; the monitor is reentrant, so doing so from the same thread does not
        // block.
        synchronized ( listeners )
        {
            List<ArticleManagerListener> copy = new ArrayList<>();
            for ( ArticleManagerListener l : listeners.keySet() )
            {
                copy.add( l );
            }

            for ( ArticleManagerListener l : copy )
            {
                l.articlesReadUpdated( article );
            }
        }
    }

    /**
     * Posts one event for the whole collection, then calls each listener once per article: 2
     * listeners and 3 articles give 6 articleUpdated calls.
     */
    private void notifyArticlesUpdated( Collection<Article> articles, boolean success)
    {
        String eventName = success ? EV_ARTICLES_UPDATE_DONE : EV_ARTICLES_UPDATE_FAILED;
        EV.post(eventName, articles);

        synchronized ( listeners )
        {
            List<ArticleManagerListener> copy = new ArrayList<>();
            for ( ArticleManagerListener l : listeners.keySet() )
            {
                copy.add( l );
            }

            for ( ArticleManagerListener l : copy )
            {
                for( Article article: articles)
                    l.articleUpdated( article, success );
            }
        }
    }

    /**
     * Updates the in-memory map first, then rewrites the whole file from it in SparseArray's
     * ascending key order, in the layout the constructor reads back.
     */
    private void saveThemeUpdateDate(Date updateDate, Theme theme )
    {
        if( updateDate != null && theme != null)
        {
            themeUpdateDates.put(theme.getThemeId(), updateDate);
            FileOutputStream fmOs = null;
            DataOutputStream fmDOs = null;
            try
            {
                File file = new File(directory, ".themeUpdateDates");
                fmOs = new FileOutputStream(file, false);
                fmDOs = new DataOutputStream(fmOs);

                int size = themeUpdateDates.size();

                fmDOs.writeInt( size );
                for( int i = 0; i < size; i++ )
                {
                    int key = themeUpdateDates.keyAt(i);
                    Date objectAt = themeUpdateDates.get(key);
                    fmDOs.writeInt( key );
                    fmDOs.writeLong( objectAt.getTime() );
                }

            }
            catch( Throwable th )
            {

            }
            finally
            {
                try
                {
                    fmOs.close();
                    fmDOs.close();
                }
                catch( Throwable th1 )
                {

                }
            }
        }
    }

    /**
     * Raw AsyncTask: doInBackground returns a Platform.PlatformResult or null, and onPostExecute
     * turns it into one success or failure notification for the whole list.
     */
    private class ArticleUpdateTask extends AsyncTask
    {
        private List<Article> articles = null;

        public ArticleUpdateTask( List<Article> articles )
        {
            this.articles = articles;
        }

        @Override
        protected Object doInBackground( Object[] params )
        {
            Platform.PlatformResult rslt = null;

            if (articles != null )
            {
                // The request is skipped and null returned when the URL is null, the list is empty
                // (no parameters are built) or building the JSON throws.
                String urlString = ArticleManager.getUrl();
                HashMap<String, String> paras = null;
                try
                {
                    JSONArray aMetaJs = new JSONArray();

                    for( Article article: articles )
                    {
                        JSONObject tmp = new JSONObject();
                        tmp.put("document", article.getPdfDocumentId() );
                        tmp.put("article", article.getArticleId() );
                        aMetaJs.put(tmp);
                    }

                    if( aMetaJs.length() > 0 )
                    {
                        JSONObject metaJS = new JSONObject();
                        metaJS.put("articles", aMetaJs);

                        paras = new HashMap<String, String>();
                        String js = metaJS.toString();
                        paras.put("articles", js);
                    }
                }
                catch( Throwable clie )
                {
                    paras = null;
                }

                if (urlString != null && paras != null )
                {
                    rslt = new Platform.PlatformResult();
                    try
                    {
                        HttpHelper.Response<String> httpRsp = HttpHelper.RequestPost(urlString, paras);

                        if (httpRsp.httpOK())
                        {
                            String strRsp2 = httpRsp.getContent();
                            if (strRsp2.trim().charAt(0) == '[') //is Array
                            {
                                // result is set to true before parsing, so a parse error
                                // afterwards is caught and reset to null, which onPostExecute
                                // reports as failure.
                                rslt.result = true;
                                JSONArray arts = new JSONArray(strRsp2);
                                for (int i = 0; i < arts.length(); i++)
                                {
                                    JSONObject art = arts.getJSONObject(i);
                                    // Unlike fetchArticle, entries are matched here on "articleId"
                                    // with "document_id"; each entry is merged into every list
                                    // article with the same ids, then stored and loaded.
                                    String artId = art.optString("articleId", "-1");
                                    int pdfID = art.optInt("document_id", -1);

                                    for( Article article: articles )
                                    {
                                        if( article.getArticleId().equals(artId) == true && article.getPdfDocumentId() == pdfID )
                                        {

                                            JSONObject artJS = article.getJSONObject();
                                            Iterator<String> keys = art.keys();
                                            while( keys.hasNext() )
                                            {
                                                String key = keys.next();
                                                artJS.put( key, art.get(key) );
                                            }

                                            storeArticleContent(article, artJS);

                                            //load the content
                                            article.loadContent( artJS );
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // A non-array response counts as failure; comStatus is left
                                // untouched because the HTTP call itself succeeded.
                                rslt.result = null;
                            }
                        }
                        else
                        {
                            rslt.comStatus = false;
                        }
                    }
                    catch( Exception e )
                    {
                        rslt.comStatus = false;
                        rslt.result = null;
                    }
                }
            }
            return rslt;
        }

        @Override
        protected void onPostExecute( Object r )
        {
            Platform.PlatformResult rslt = (Platform.PlatformResult) r;
            super.onPostExecute( rslt );

            // Only a result of Boolean true counts as success; a null return or a null result
            // leads to the failure event.
            if( rslt != null && rslt.result != null && (Boolean) rslt.result == true )
            {
                notifyArticlesUpdated(articles, true);
            }
            else
            {
                notifyArticlesUpdated(articles, false);
            }
        }
    }

	/*
	 * PdfMedia Cache
	 */

    public PdfMedia getMediaForPdfDocument(PdfDocument document, boolean useCache )
    {
        // A cached media is returned even when useCache is false; the flag only decides whether a
        // newly found media is cached.
        if( document == null )
            return null;

        Integer id = document.getId();
        if( mediaCache.get(id) != null )
            return mediaCache.get(id);

        // Media is requested only once the document's zip directory reports STATUS_READY; any
        // other status gives null and caches nothing, so a later call can still succeed.
        int zipStat = App.get().getZipDirForDoc(document).getStatus();

        if( zipStat == ZipDir.STATUS_READY )
        {
            PdfMedia m = PdfMediaManager.get().getMedia(document);
            if( m != null )
            {
                if( useCache == true )
                    mediaCache.put(id, m);

                return m;
            }
        }
        return null;
    }
}
