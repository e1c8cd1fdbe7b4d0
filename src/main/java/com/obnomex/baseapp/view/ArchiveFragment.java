/*
 * Shows a grid whose first cell is a full-width top bar with a counter and delete controls,
 * followed by one cell per archived document and one per offline brochure from WISBrochureService.
 * setupView builds the edit-mode controller, adapter and layout manager once; because the instance
 * is retained, later view recreations reuse them. loadItems rebuilds the whole item list through
 * generateRecyclerList, and mEventReceiver calls it on model and zip/delete events registered in
 * onResume. The edit-mode controller collects marked items and, on confirmation, hands them to
 * DeleteDocumentsTask. mDemoMode decides whether demo or downloaded documents are used wherever
 * the list is fetched.
 */
package com.obnomex.baseapp.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.baseapp.R;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.model.KioskModel;
import com.obnomex.baseapp.utils.AppUtils;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ArchiveDeleteTask;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;

import de.sollazo.weekliwebwidgets.services.WISBrochureDocument;
import de.sollazo.weekliwebwidgets.services.WISBrochureService;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Grid of archived documents (downloaded or demo) plus offline sollazo supplements, under one top
 * bar. The list is rebuilt from KioskModel events.
 */
public class ArchiveFragment extends BaseFragment
{
    /**
     * Returned by getTagText.
     */
    public static final String TAG = ArchiveFragment.class.getSimpleName();
    protected View mEmptyMsg;
    protected RecyclerView mRecycler;
    protected DocumentsAdapter mAdapter;
    protected GridLayoutManager mLayoutManager;
    protected CustomEditModeController mEditModeController;
    /**
     * Documents currently shown. It is also the set selectAllToDelete marks. newInstance sets it
     * first, and it is replaced whenever a loaded model or a refetch provides a new list.
     */
    protected List<PdfDocumentArchived> mDocsList;
    /**
     * Read from resources in setupView. It is the grid's span count, and also the span of the top
     * bar so that the bar fills a whole row.
     */
    protected int mColumnCount = 0;
    /**
     * Defaults to false, so newInstance(docs) always builds a non-demo fragment.
     */
    protected boolean mDemoMode;
    /**
     * Sollazo supplements open in the offline viewer, and other items go to the main activity. A
     * null holder, item or document is ignored.
     */
    protected final DocumentClickListener mDocumentClickListener   = new DocumentClickListener()
    {
        @Override
        public void onDocumentClick( DocumentHolder holder )
        {
            // A null holder or item is ignored, so a click on a row without data does nothing.
            if ( holder != null && holder.getDocumentItem() != null )
            {
                DocumentItem documentItem = holder.getDocumentItem();
                // Supplements carry a brochure document instead of a PdfDocumentArchived, so they
                // go to the offline viewer rather than the main activity.
                if ( documentItem.isSollazoSupplement() ) {
                    Intent videoViewerIntent = new Intent( getActivity(), SollazoOfflineViewerActivity.class );
                    videoViewerIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    // The viewer gets the brochure id and the brochure product type value as
                    // extras.
                    videoViewerIntent.putExtra( "brochureIdTag", documentItem.getSollazoDocument().getId() );
                    videoViewerIntent.putExtra( "productTypeTag", WISDefinitions.ProductType. WISProductTypeBrochure.getValue() );
                    getActivity().startActivity( videoViewerIntent );
                } else {
                    PdfDocumentArchived doc = documentItem.getDoc();
                    if ( doc == null )
                        return;
                    getMainActivity().handleDocumentClick( doc );
                }
            }
        }
    };
    /**
     * Returns false only when the fragment is not attached. Every other case, including unknown
     * event types, returns true.
     */
    protected final EvReceiver      mEventReceiver              = new EvReceiver()
    {
        @Override
        public boolean uiEvent( String evType, final Object evData )
        {
            // Events can arrive while the fragment is detached, and loadItems touches views and
            // resources.
            if ( ! isAdded() ) return false;
            if ( evType.equals( "evModelLoadingStarted" ) )
            {
                // Loading start needs no UI change here; the list is rebuilt when loading
                // finishes.
                return true;
            }
            else if ( evType.equals( "evModelLoadingFinished" ) )
            {
                // Only a loaded KioskModel payload rebuilds the list. Any other payload leaves the
                // list unchanged.
                if ( evData instanceof KioskModel )
                {
                    KioskModel model = (KioskModel)evData;
                    if ( model.isLoaded() )
                    {
                        if ( !mDemoMode )
                            mDocsList = model.getDownloadedDocuments();
                        else
                            mDocsList = model.getDemoDocuments();
                        loadItems( mDocsList );
                    }
                }
            }
            else if ( evType.equalsIgnoreCase( "evZipDirRemoved" ) )
            {
                // Runs 500 ms later on mUIHandler. Any exception from the refetch or the rebuild
                // is swallowed, so the grid then keeps its previous content.
                mUIHandler.postDelayed( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // In demo mode the document list is not refetched, only redrawn; the
                            // redraw still picks up the current offline supplements.
                            if ( !mDemoMode )
                                mDocsList = KioskModel.get().fetchDownloadedDocs( mDocsList );
                            loadItems( mDocsList );
                        }
                        catch ( Exception e )
                        {
                        }
                    }
                }, 500 );
            }
            else if ( evType.equalsIgnoreCase( "evArchivDeleteTaskDone" ) )
            {
                // Same refresh as for a removed zip dir, but done at once and without catching
                // exceptions.
                if ( !mDemoMode )
                    mDocsList = KioskModel.get().fetchDownloadedDocs( mDocsList );
                loadItems( mDocsList );
            }
            else if ( evType.equalsIgnoreCase( "evZipDirReady" ) )
            {
                // Only asks the model to reload. The grid updates when the resulting
                // evModelLoadingFinished arrives.
                KioskModel.get().requestLoad( true );
            }
            return true;
        }
    };
    /**
     * The top bar spans all columns and each document one column. For example, with 3 columns
     * position 0 takes 3 spans and positions 1–3 fill the next row.
     */
    protected final GridLayoutManager.SpanSizeLookup mSpanSizeLookup =
            new GridLayoutManager.SpanSizeLookup()
            {
                @Override
                public int getSpanSize( int position )
                {
                    // Returns 0 when there is no adapter yet, or when the item type is unknown
                    // (getItemViewType gives -1).
                    if ( mAdapter == null ) return 0;
                    switch ( mAdapter.getItemViewType( position ) )
                    {
                        case BaseRecyclerAdapter.ITEM_TYPE_ITEM:
                            return 1;

                        case BaseRecyclerAdapter.ITEM_TYPE_HEADER:
                            return mColumnCount;
                        default:
                            return 0;
                    }
                }
            };

    /**
     * Non-demo fragment starting with an empty list, which setupView replaces if the model is
     * already loaded.
     */
    public static ArchiveFragment newInstance()
    {
        ArchiveFragment fragment = new ArchiveFragment();
        fragment.mDocsList = new ArrayList<PdfDocumentArchived>();
        fragment.mDemoMode = false;
        return fragment;
    }

    /**
     * The given list is shown until setupView finds a loaded model, which then replaces it.
     */
    public static ArchiveFragment newInstance( List<PdfDocumentArchived> docs )
    {
        ArchiveFragment fragment = new ArchiveFragment();
        fragment.mDocsList = docs;
        return fragment;
    }

    public static ArchiveFragment newInstance( boolean demoMode )
    {
        ArchiveFragment fragment = new ArchiveFragment();
        fragment.mDocsList = new ArrayList<PdfDocumentArchived>();
        fragment.mDemoMode = demoMode;
        return fragment;
    }

    @Override
    public String getTagText()
    {
        return TAG;
    }

    @Override
    public boolean onBackPressed()
    {
        return false;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Keeps this instance across configuration changes, so mAdapter, mLayoutManager and
        // mEditModeController survive and setupView reuses them.
        setRetainInstance( true );
    }

    @Override
    @Nullable
    public View onCreateView( @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState )
    {
        // region . VIEW HIERARCHY .
        View v = inflater.inflate( R.layout.fragment_archive, container, false );

        mRecycler = v.findViewById( R.id.archiveRecycler );
        mEmptyMsg = v.findViewById( R.id.archiveEmptyMsg );
        // Both views must be looked up before setupView, which sets the adapter and the
        // empty-message visibility.
        setupView( savedInstanceState );
        return v;
        // endregion
    }

    @Override
    public void onDetach()
    {
        // Releases the retained GridLayoutManager from the old RecyclerView. A layout manager can
        // belong to only one RecyclerView, and setupView attaches the same instance to the next
        // one.
        mRecycler.setLayoutManager( null );
        super.onDetach();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // All five events are delivered to mEventReceiver.
        EV.register( "evModelLoadingStarted", mEventReceiver );
        EV.register( "evModelLoadingFinished", mEventReceiver );
        EV.register( "evZipDirReady", mEventReceiver );
        EV.register( "evZipDirRemoved", mEventReceiver );
        EV.register( "evArchivDeleteTaskDone", mEventReceiver );
    }

    /**
     * Builds RecyclerView items list: the top bar, the archived documents and the offline sollazo supplements.
     */
    protected List<Object> generateRecyclerList( List<PdfDocumentArchived> docs )
    {
        List<Object> items = new ArrayList<>();
        // add topBar
        items.add( new TopBarItem( docs != null ? docs.size() : 0 ) );
        // With no document list, only the top bar is shown, even if offline brochures exist.
        if ( docs == null ) return items;
        // add docs sections
        for (PdfDocumentArchived doc : docs )
        {
            items.add( new DocumentItem( false, false, doc, mEditModeController, mDocumentClickListener ) );
        }
        // add sollazo supplements
        for (WISBrochureDocument document: WISBrochureService.getInstance().offlineDocuments(App.get())) {
            items.add( new DocumentItem( document, mEditModeController, mDocumentClickListener ));
        }
        return items;
    }

    protected void loadItems( List<PdfDocumentArchived> docs )
    {
        // Nothing is updated while detached; mDocsList keeps its previous value.
        if ( !isAdded() ) return;
        // The empty message shows only when there are no documents and no offline brochures.
        // Unlike setupView, this line requires docs to be non-null.
        boolean isEmptyMsgVisible = docs.isEmpty() && WISBrochureService.getInstance().offlineDocuments(App.get()).isEmpty();
        mEmptyMsg.setVisibility( isEmptyMsgVisible ? View.VISIBLE : View.INVISIBLE );
        mDocsList = docs;
        // setItems replaces the adapter's list and triggers a full redraw.
        mAdapter.setItems( generateRecyclerList( mDocsList ) );
    }

    protected void selectAllToDelete()
    {
        // Marks only archived documents, not sollazo supplements. Items already marked stay marked
        // because toggleMark is called only for unmarked ones.
        for ( PdfDocumentArchived doc : mDocsList )
        {
            if ( !mEditModeController.isMarked( doc ) ) mEditModeController.toggleMark( doc );
        }
        // A full redraw, so every visible cell shows its new mark state.
        mAdapter.notifyDataSetChanged();
    }

    @Nullable
    protected void setupView( @Nullable Bundle savedInstanceState )
    {
        // Re-read on each view creation, because the value can differ by configuration while the
        // layout manager is retained.
        mColumnCount = getResources().getInteger( R.integer.gridColumnCount );
        // The controller is created only once. On later view creations it is only rebound to the
        // current activity.
        if ( mEditModeController == null )
        {
            mEditModeController = new CustomEditModeController( getBaseActivity(),
                    R.string.archiveDeleteConfirmTitle,
                    R.string.archiveDeleteConfirmMsg,
                    R.string.archiveDeleteConfirm,
                    R.string.archiveDeleteCancel
            )
            {
                @Override
                public void onDeleteConfirm( HashSet<Object> items, ProgressDialog progressDialog )
                {
                    // Marked items are sorted by type into PDFs and brochures. Items of any other
                    // type are dropped.
                    if ( items == null ) return;
                    List<PdfDocument> docs = new ArrayList<>();
                    List<WISBrochureDocument> sollazoDocs = new ArrayList<>();
                    for (Object item: items) {
                        if (item instanceof PdfDocument)
                            docs.add( (PdfDocument) item );
                        else if (item instanceof WISBrochureDocument) {
                            sollazoDocs.add((WISBrochureDocument) item);
                        }
                    }
                    // The progress dialog is passed to the task together with both lists.
                    new DeleteDocumentsTask( docs, progressDialog, sollazoDocs ).execute( new Void[]{ null } );
                }

                @Override
                public void onEditModeStateChanged( boolean isEditMode )
                {
                    // A full redraw, so every cell and the top bar switch between edit and normal
                    // mode.
                    if ( mAdapter != null ) mAdapter.notifyDataSetChanged();
                }
            };
        }
        else
            mEditModeController.setAct( getBaseActivity() );
        // First creation only. If the model is not loaded yet, the list from newInstance is used
        // until evModelLoadingFinished arrives.
        if ( mAdapter == null )
        {
            KioskModel model = KioskModel.get();
            if ( model.isLoaded() )
            {
                if ( !mDemoMode )
                    mDocsList = model.getDownloadedDocuments();
                else
                    mDocsList = model.getDemoDocuments();
            }
            mAdapter = new DocumentsAdapter( generateRecyclerList( mDocsList ),
                    LayoutInflater.from( getContext() ) );
            mLayoutManager = new GridLayoutManager( getContext(), mColumnCount );
            mLayoutManager.setSpanSizeLookup( mSpanSizeLookup );
        }

        // The span count is set on every call, because the retained manager may still have the
        // previous configuration's column count.
        mLayoutManager.setSpanCount( mColumnCount );
        mRecycler.setLayoutManager( mLayoutManager );
        int columnWidth = getResources().getDimensionPixelSize( R.dimen.kiosk_rc_issue_cover_width );
        // The spacing is derived from the column count and the cover width resource. The
        // decoration is added to the RecyclerView created in this onCreateView.
        mRecycler.addItemDecoration( new GridSpacingItemDecoration2( mColumnCount,
                AppUtils.getSpaceForGridColumn( getContext(), mColumnCount, columnWidth ) ) );
        mRecycler.setAdapter( mAdapter );
        // Null-safe here, since a list passed to newInstance may be null.
        boolean isEmptyMsgVisible = (( mDocsList == null || mDocsList.isEmpty() ) && WISBrochureService.getInstance().offlineDocuments(App.get()).isEmpty() );
        mEmptyMsg.setVisibility( isEmptyMsgVisible ? View.VISIBLE : View.INVISIBLE );
    }

    /**
     * Deletes the archived PDFs through the base task first, then removes sollazo offline documents
     * in the background. A Throwable stops removal of the remaining brochures and is only printed.
     */
    class DeleteDocumentsTask extends ArchiveDeleteTask {
        /**
         * Brochures to remove after the base task has deleted the PDFs; may be null.
         */
        private Collection<WISBrochureDocument> documents;
        public DeleteDocumentsTask( Collection<PdfDocument> docs, Dialog dialog, List<WISBrochureDocument> sollazoDocs )
        {
            super( docs, dialog );
            this.documents = sollazoDocs;
        }

        @Override protected Void doInBackground( Void... params )
        {
            // The base work runs first, so the PDFs are deleted even if removing a brochure fails
            // later.
            super.doInBackground( params );
            if ( documents != null) {
                try {
                    WISBrochureService service = WISBrochureService.getInstance();
                    for (WISBrochureDocument document: documents) {
                        service.removeOfflineDocument(App.get(), document.getId());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            return null;
        }
    }

    /**
     * DocumentItem maps to DocumentHolder and TopBarItem to TopBarHolder2, matching the spans
     * given by mSpanSizeLookup.
     */
    class DocumentsAdapter extends BaseRecyclerAdapter
    {

        public DocumentsAdapter( List<Object> items, LayoutInflater layoutInflater )
        {
            super( items, layoutInflater );
        }

        @Override
        public BaseViewHolder onCreateViewHolder( ViewGroup parent, int viewType )
        {
            if ( viewType == ITEM_TYPE_ITEM )
            {
                return new DocumentHolder( mInflater.inflate( R.layout.rc_kiosk_item, parent,
                        false ));
            }
            else if ( viewType == ITEM_TYPE_HEADER )
            {
                return new TopBarHolder2( mInflater.inflate( R.layout.rc_archive_top_bar, parent, false ) );
            }
            // Any other view type gets no holder.
            return null;
        }

        @Override
        public int getItemViewType( int position )
        {
            Object item = mItems.get( position );
            // A null entry is treated as a document cell.
            if ( item == null ) return ITEM_TYPE_ITEM;
            if ( item instanceof DocumentItem )
                return ITEM_TYPE_ITEM;
            else if ( item instanceof TopBarItem ) return ITEM_TYPE_HEADER;
            // Unknown item types get -1, which mSpanSizeLookup maps to a span of 0.
            return -1;
        }
    }

    class TopBarHolder2 extends BaseViewHolder
    {
        TextView  issueCounter;
        String    counterTemplate;
        View      selectAllBtn;
        TopBarItem item;
        View deleteBtn, deleteConfirmBtn, deleteCancelBtn;
        View separatorLeft, separatorMiddle;

        public TopBarHolder2( View itemView )
        {
            super( itemView );
            // Undoes the whole-row click listener set by BaseViewHolder, so only the select-all
            // button reaches onClick.
            itemView.setClickable( false );
            itemView.setOnClickListener( null );
            issueCounter = itemView.findViewById( R.id.archiveTopBarIssueCounter );
            // Format string filled with the document count in setupView.
            counterTemplate = getString( R.string.archive_top_bar_counter_template );
            // delete buttons
            separatorLeft = itemView.findViewById( R.id.archiveTopBarSeparatorLeft );
            separatorMiddle = itemView.findViewById( R.id.archiveTopBarSeparatorMiddle );
            deleteConfirmBtn = itemView.findViewById( R.id.archiveTopBarIssueDeleteConfirmBtn );
            deleteCancelBtn = itemView.findViewById( R.id.archiveTopBarIssueDeleteCancelBtn );
            deleteBtn = itemView.findViewById( R.id.archiveTopBarIssueDeleteBtn );
            selectAllBtn = itemView.findViewById( R.id.archiveTopBarIssueDeleteSelectAllBtn );
            // The select-all button is the only view routed to onClick, which marks every archived
            // document.
            selectAllBtn.setOnClickListener( this );
            // Registers the delete buttons and two view groups with the controller: the first
            // group is shown in edit mode, the second in normal mode, as setupView also does on
            // bind.
            mEditModeController.initViews( deleteBtn, deleteCancelBtn, deleteConfirmBtn,
                    new View[]{ deleteCancelBtn, deleteConfirmBtn, separatorLeft, selectAllBtn },
                    new View[]{ separatorMiddle, deleteBtn }
            );
        }

        @Override
        public void onClick( View v )
        {
            selectAllToDelete();
        }

        @Override
        public void setupView( Object item )
        {
            // Items that are not TopBarItem are ignored.
            if ( !( item instanceof TopBarItem ) ) return;
            this.item = (TopBarItem)item;
            issueCounter.setText( String.format( counterTemplate, this.item.count ) );
            // Visibility is set again on each bind, so a recycled header matches the controller's
            // current mode.
            if ( mEditModeController.isEditMode() )
            {
                deleteCancelBtn.setVisibility( View.VISIBLE );
                deleteConfirmBtn.setVisibility( View.VISIBLE );
                separatorLeft.setVisibility( View.VISIBLE );
                selectAllBtn.setVisibility( View.VISIBLE );

                separatorMiddle.setVisibility( View.GONE );
                deleteBtn.setVisibility( View.GONE );
            }
            else
            {
                deleteCancelBtn.setVisibility( View.GONE );
                deleteConfirmBtn.setVisibility( View.GONE );
                separatorLeft.setVisibility( View.GONE );
                selectAllBtn.setVisibility( View.GONE );

                separatorMiddle.setVisibility( View.VISIBLE );
                deleteBtn.setVisibility( View.VISIBLE );
            }
        }
    }

    class TopBarItem
    {
        /**
         * Number of archived documents, supplements not included.
         */
        int count;

        public TopBarItem( int count )
        {
            this.count = count;
        }
    }
}
