/*
 * Searches an in-memory list of PDF articles by case-insensitive substring over every field of
 * each article's content JSON. Results are sorted by article id with the highest first.
 * performSearch runs on the caller's thread; performSearchAsync runs it on a new thread using the
 * shared query and sends the results to every registered callback. init supplies the list, and
 * until then the list is empty.
 */
package com.obnomex.baseapp.logic;

import com.obnomex.p4p.pdfmedia.PdfMedia;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public enum LocalArticleSearchManager {
    INSTANCE;

    public static final String TAG = LocalArticleSearchManager.class.getSimpleName();
    private boolean initialized;

    /**
     * Replaced by init with the caller's list, not a copy of it.
     */
    private List<PdfMedia.PdfArticleJson> articles = new ArrayList();

    /**
     * Copy-on-write, so listeners can be added while a search thread is iterating the list.
     */
    private List<CallbackListener> callbacks = new CopyOnWriteArrayList<>();
    private Thread searchThread;

    private AtomicReference<String> query = new AtomicReference<String>("");

    public interface CallbackListener{
        public void onSearchFinished(String query, List<PdfMedia.PdfArticleJson> results);
    }

    /**
     * Duplicate registrations are ignored; there is no removal method.
     */
    public void addCallbackListener(CallbackListener listener){
        if(callbacks.contains(listener)){return;}

        callbacks.add(listener);
    }

    /**
     * A null list keeps the current one but still marks the manager initialised.
     */
    public void init(List<PdfMedia.PdfArticleJson> articles){

        if(articles != null){
            this.articles = articles;
        }

        this.initialized = true;
    }

    public boolean isInitialized(){
        return this.initialized;
    }

    /**
     * Returns an empty list for a null or blank query, because every article is skipped then.
     * Articles with no content or a blank title are never returned. The query is lowercased but
     * not trimmed, so " Foo" matches only text that contains " foo".
     */
    public List<PdfMedia.PdfArticleJson> performSearch(String query){
        List<PdfMedia.PdfArticleJson> filtered = new ArrayList();
        for (PdfMedia.PdfArticleJson article : articles) {
            if(article == null ||
            article.getContent() == null ||
            query == null ||
            query.trim().isEmpty() ||
            article.getContent().optString("title", "").trim().isEmpty()){
                continue;
            }
            boolean hasResult = false;
            String queryLowerCase = query.toLowerCase();

            // Any key counts, not just the title: an article matches as soon as one field's string
            // value contains the query.
            Iterator iterator = article.getContent().keys();
            while(iterator.hasNext()){
                String key = (String)iterator.next();

                String textSource = article.getContent().optString(key, "");
                textSource = textSource.toLowerCase();
                if(textSource.contains(queryLowerCase)){
                    hasResult = true;
                    break;
                }
            }
            if(!hasResult){continue;}

            filtered.add(article);
        }

        Collections.sort(filtered, articleComparator);

        return filtered;
    }


    /**
     * Orders by getArticleRmId descending: ids 3 and 7 sort as 7, 3.
     */
    private final Comparator<PdfMedia.PdfArticleJson> articleComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            PdfMedia.PdfArticleJson favOld = (PdfMedia.PdfArticleJson) o1;
            PdfMedia.PdfArticleJson favNew = (PdfMedia.PdfArticleJson) o2;

            return favNew.getArticleRmId() - favOld.getArticleRmId();
        }
    };

    /**
     * Interrupts the previous thread and starts a new one; the shown search code does not check
     * the interrupt flag, so a previous search can still complete and notify.
     */
    public void performSearchAsync(String query){
        if(this.searchThread != null){
            try {
                this.searchThread.interrupt();
                this.searchThread = null;
            }catch (Exception e){

            }
        }
        this.query.set(query);
        this.searchThread = new Thread(searchRunnable);
        this.searchThread.start();
    }

    private final Runnable searchRunnable = new Runnable() {
        // Reads the shared query when the thread runs, so the query passed to the latest
        // performSearchAsync call is the one used. An empty query returns without notifying
        // anyone. The query is handed to each listener with its results, so results can be matched
        // to the search that produced them.
        @Override
        public void run() {
            try {
                if(query == null || query.get().isEmpty()){ return; }

                String queryString = query.get();
                List<PdfMedia.PdfArticleJson> list = performSearch(queryString);

                for(CallbackListener l : callbacks){
                    if(l == null){continue;}
                    l.onSearchFinished(queryString, list);
                }

                searchThread = null;
            }catch (Exception e){

            }
        }
    };
}
