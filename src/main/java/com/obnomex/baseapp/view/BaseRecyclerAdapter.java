/*
 * Holds an untyped item list and an inflater for subclasses, which choose the view types and
 * create the holders. Binding passes each item and its position to a BaseViewHolder.
 */
package com.obnomex.baseapp.view;

import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public abstract class BaseRecyclerAdapter extends RecyclerView.Adapter< BaseViewHolder >
{
    /**
     * View type ids that subclasses return from getItemViewType.
     */
    public static final int ITEM_TYPE_HEADER      = 1;
    public static final int ITEM_TYPE_ITEM        = 2;
    public static final int ITEM_TYPE_ITEM_MAIN   = 3;
    protected           LayoutInflater mInflater;
    protected           List< Object > mItems;

    public BaseRecyclerAdapter( List< Object > items, LayoutInflater layoutInflater )
    {
        mItems = items;
        mInflater = layoutInflater;
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty.
        return mItems != null ? mItems.size() : 0;
    }

    public void setItems( List< Object > items )
    {
        // Keeps the given list itself and redraws everything.
        mItems = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder( BaseViewHolder holder, int position )
    {
        // setupView runs before setPosition, so during setupView mPositionInList still holds the
        // holder's previous position.
        holder.setupView( mItems.get( position ) );
        holder.setPosition( position );
    }
}
