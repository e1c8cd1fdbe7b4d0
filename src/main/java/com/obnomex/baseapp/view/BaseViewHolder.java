/*
 * Base row holder. It registers itself as click listener on its whole item view and stores its
 * bound position; subclasses bind data in setupView.
 */
package com.obnomex.baseapp.view;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    protected int mPositionInList;

    public BaseViewHolder( View itemView )
    {
        super( itemView );
        itemView.setOnClickListener( this );
    }

    public void setPosition( int pos )
    {
        this.mPositionInList = pos;
    }

    public abstract void setupView( Object data );
}
