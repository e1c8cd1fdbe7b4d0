/*
 * Draws interactive objects over a page canvas as coloured rectangles with text labels, for
 * inspecting detection results. drawObjects walks the list and draws each crossword with a label.
 * All drawing shares two paints whose colour and text size are set before each use.
 */
package com.obnomex.pdf.interactive.android;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.interactive.Box;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.List;

public class DbgRenderer
{

	protected Paint	mPaintStroke;
	protected Paint	mPaintFill;

	{
		// The paints are created once and recoloured by every draw call, so a colour left by one
		// call remains until another call sets it.
		mPaintStroke = new Paint();
		mPaintStroke.setStyle( Paint.Style.STROKE );
		mPaintStroke.setStrokeWidth( 3 );
		mPaintFill = new Paint();
		mPaintFill.setStyle( Paint.Style.FILL_AND_STROKE );
	}

	/**
	 * Fills and outlines the box's scaled bounds, then writes name 20 px right and 40 px down from
	 * its top-left corner. The cast throws ClassCastException for an object that is not a Box.
	 */
	protected void drawBox( Canvas canvas, InteractiveObject src, String name )
	{
		Box iobj;

		canvas.save();
		iobj = (Box) src;
		mPaintFill.setColor( 0x990000FF );
		canvas.drawRect( iobj.scaledLeft(), iobj.scaledTop(),
				iobj.scaledRight(), iobj.scaledBottom(), mPaintFill );
		mPaintStroke.setColor( 0xFF00FFFF );
		canvas.drawRect( iobj.scaledLeft(), iobj.scaledTop(), iobj.scaledRight(),
				iobj.scaledBottom(), mPaintStroke );
		mPaintFill.setColor( 0xFFFF00FF );
		mPaintFill.setTextSize( 40 );
		canvas.drawText( name, (float) ( iobj.scaledLeft() + 20 ),
				(float) ( iobj.scaledTop() + 40 ), mPaintFill );
		canvas.restore();
		return;
	}

	/**
	 * Rejects objects that are not crosswords with IllegalArgumentException before casting.
	 */
	protected void drawCrossword( Canvas canvas, InteractiveObject src, String name )
	{
		Crossword iobj;

		if ( src.getType() != InteractiveObject.TYPE.CROSSWORD )
		{
			throw new IllegalArgumentException();
		}
		canvas.save();
		iobj = (Crossword) src;
		Crossword.Cell[][] cells = iobj.getCells();
		// Cells are indexed [x][y] and null entries are skipped. An ordinal outside 0 to 2 keeps
		// whatever fill colour was set last.
		for ( int x = 0; x < cells.length; x++ )
		{
			for ( int y = 0; y < cells[x].length; y++ )
			{
				if ( cells[x][y] != null )
				{
					// Fill color by cell type ordinal
					switch ( cells[x][y].getType().ordinal() )
					{
						case 0:
						{
							mPaintFill.setColor( 0x99FF0000 );
							break;
						}
						case 1:
						{
							mPaintFill.setColor( 0x99FFFF00 );
							break;
						}
						case 2:
						{
							mPaintFill.setColor( 0x9900FF00 );
							break;
						}
					}

					canvas.drawRect( cells[x][y].scaledLeft(), cells[x][y].scaledTop(),
							cells[x][y].scaledRight(), cells[x][y].scaledBottom(), mPaintFill );
				}
			}
		}
		// The outline and label are drawn after the cells so they appear on top.
		mPaintStroke.setColor( 0xFF00FFFF );
		canvas.drawRect( iobj.scaledLeft(), iobj.scaledTop(), iobj.scaledRight(),
				iobj.scaledBottom(), mPaintStroke );
		mPaintFill.setColor( 0xFFFF00FF );
		mPaintFill.setTextSize( 40 );
		canvas.drawText( name, (float) ( iobj.scaledLeft() + 20 ),
				(float) ( iobj.scaledTop() + 40 ), mPaintFill );
		canvas.restore();
		return;
	}

	public void drawObjects( Canvas canvas, List<InteractiveObject> src )
	{
		int _idxCw;

		// Counts crosswords only, so labels read 0-, 1-, and so on, followed by the crossword type
		// string; other object types are skipped.
		_idxCw = 0;
		for ( InteractiveObject io : src )
		{
			switch ( io.getType() )
			{
				case CROSSWORD:
				{
					drawCrossword( canvas, io, Integer.toString( _idxCw ) + "-"
							+ Crossword.typeToStr( ( (Crossword) io ).getCrosswordType() ) );
					_idxCw++;
					break;
				}
				default:
				{
					break;
				}
			}
		}
		return;
	}
}
