/*
 * Models a rectangular region on a page, storing the page size and bounds in page units plus a
 * second set of bounds rescaled to a display size by setupScale. Subclasses supply a hash string
 * and optional type-specific JSON. toJson combines these with the type, page size and bounds, and
 * the JSON constructor reads the same layout back. The scaled values stay zero until setupScale
 * runs, so hit tests and scaled getters depend on it being called after the page and bounds are
 * set. The activation flag and owner reference are plain state held for callers.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InteractiveObject
{

	/**
	 * JSON keys; K_DATA holds the subclass object that toJson writes and getClassSpecificJsonData
	 * reads back.
	 */
	public static final String K_DATA = "specData";
    public static final String K_PAGE = "page";
    public static final String K_TYPE = "type";
    public static final String K_HASH = "hash";

    public static enum TYPE
	{
		BOX,
		CROSSWORD
	}

	protected TYPE              mType;

	protected int               mPageWidth;

	protected int               mPageHeight;

	/**
	 * Cache filled on the first getHashString call; nothing here resets it when the bounds change.
	 */
	protected String            mHashString;

	protected int               mLeft;

	protected int               mTop;

	protected int               mRight;

	protected int               mBottom;

	/**
	 * Ratio of display size to page size per axis; it stays 1 until setupScale replaces it.
	 */
	protected double            mScaleX = 1;

	protected double            mScaleY = 1;

	/**
	 * Bounds in display pixels, each rounded from the page-unit bound times its axis scale.
	 */
	protected int               mScaledLeft;

	protected int               mScaledTop;

	protected int               mScaledRight;

	protected int               mScaledBottom;

	protected int               mScaledPageWidth;

	protected int               mScaledPageHeight;

	/**
	 * Only set and read through activate, deactivate and isActivated.
	 */
	protected boolean           mActivated = false;

	protected Object            mOwner;

	public static final String K_WIDTH = "w", K_HEIGHT = "h";

	public static final String K_X1 = "x1", K_Y1 = "y1", K_X2 = "x2", K_Y2 = "y2";

	public static final String K_CONTENT = "c", K_BOUNDS = "b";

    public static final String TYPE_CROSSWORD = "CROSSWORD";

    public static final String TYPE_BOX = "BOX";

    /* Constructors */

	public InteractiveObject( TYPE type )
	{
		mType = type;
	}

	/**
	 * Validates through setupPageAndRect, so an inverted rectangle or a page side below 1 throws
	 * IllegalArgumentException.
	 */
	public InteractiveObject( TYPE type, int pageWidth, int pageHeight,
			int left, int top, int right, int bottom )
	{
		this( type );
		setupPageAndRect( pageWidth, pageHeight, left, top, right, bottom );
	}

	/**
	 * Reads the type, the page object {w, h} and the bounds array in left, top, right, bottom
	 * order. Unlike the other constructor it does not validate, and a missing key throws
	 * JSONException.
	 */
	public InteractiveObject( JSONObject src ) throws JSONException
	{
		JSONObject _page;

		JSONArray _bounds;

		_page = src.getJSONObject( K_PAGE );

		mType = typeFromStr( src.getString( K_TYPE ) );

		mPageWidth = _page.getInt( K_WIDTH );

		mPageHeight = _page.getInt( K_HEIGHT );

		_bounds = src.getJSONArray( K_BOUNDS );

		mLeft = _bounds.getInt( 0 );

		mTop = _bounds.getInt( 1 );

		mRight = _bounds.getInt( 2 );

		mBottom = _bounds.getInt( 3 );

		return;
	}

	public void activate()
	{
		mActivated = true;
	}

	public int bottom()
	{
		return mBottom;
	}

	/**
	 * Inclusive on all four edges, so a point on the border counts as inside. It tests the scaled
	 * bounds, which are all zero before setupScale.
	 */
	public boolean containsScaledCoords( float scaledX, float scaledY )
	{
		return ( ( scaledY >= scaledTop() && scaledY <= scaledBottom() ) && ( scaledX >= scaledLeft() && scaledX <= scaledRight() ) );
	}

	public void deactivate()
	{
		mActivated = false;
	}

	protected abstract JSONObject genClassSpecificJsonData()
			throws JSONException;

	public abstract String genHashString();

	/**
	 * Returns null when the source has no specData object.
	 */
	protected final JSONObject getClassSpecificJsonData( JSONObject src )
	{
		return src.optJSONObject( K_DATA );
	}

	/**
	 * Generates the hash on the first call and reuses it afterwards.
	 */
	public String getHashString()
	{
		if ( mHashString == null )
		{
			mHashString = genHashString();
		}
		return mHashString;
	}

	public Object getOwner()
	{
		return mOwner;
	}

	public TYPE getType()
	{
		return mType;
	}

	/**
	 * Height in page units; it is zero for a flat rectangle, which validation allows.
	 */
	public int height()
	{
		return mBottom - mTop;
	}

	public boolean isActivated()
	{
		return mActivated;
	}

	public int left()
	{
		return mLeft;
	}

	public int pageHeight()
	{
		return mPageHeight;
	}

	public int pageWidth()
	{
		return mPageWidth;
	}

	public int right()
	{
		return mRight;
	}

	public int scaledBottom()
	{
		return mScaledBottom;
	}

	/**
	 * The arithmetic shift halves the sum; for example, left 10 and right 21 give 31 >> 1 = 15.
	 */
	public int scaledCenterX()
	{
		return ( scaledLeft() + scaledRight() ) >> 1;
	}

	public int scaledCenterY()
	{
		return ( scaledTop() + scaledBottom() ) >> 1;
	}

	public int scaledHeight()
	{
		return mScaledBottom - mScaledTop;
	}

	public int scaledLeft()
	{
		return mScaledLeft;
	}

	public int scaledPageHeight()
	{
		return mScaledPageHeight;
	}

	public int scaledPageWidth()
	{
		return mScaledPageWidth;
	}

	public int scaledRight()
	{
		return mScaledRight;
	}

	public int scaledTop()
	{
		return mScaledTop;
	}

	public int scaledWidth()
	{
		return mScaledRight - mScaledLeft;
	}

	public void setOwner( Object owner )
	{
		mOwner = owner;
		return;
	}

	protected void setupPageAndRect( int pageWidth, int pageHeight, int left,
			int top, int right, int bottom )
	{
		mPageWidth = pageWidth;
		mPageHeight = pageHeight;
		mLeft = left;
		mTop = top;
		mRight = right;
		mBottom = bottom;
		// Equal edges pass, so a zero-width or zero-height rectangle is accepted.
		if ( ( mLeft > mRight ) || ( mTop > mBottom )
				|| mPageHeight < 1
				|| mPageWidth < 1 )
		{
			throw new IllegalArgumentException();
		}
		return;
	}

	/**
	 * Example: a page width of 1000 shown at 333 gives a scale of 0.333, so left 15 becomes
	 * round(4.995) = 5.
	 */
	public void setupScale( int scaledPageWidth, int scaledPageHeight )
	{
		mScaleX = (double) scaledPageWidth / (double) mPageWidth;
		mScaleY = (double) scaledPageHeight / (double) mPageHeight;
		mScaledLeft = (int) Math.round( mLeft * mScaleX );
		mScaledTop = (int) Math.round( mTop * mScaleY );
		mScaledRight = (int) Math.round( mRight * mScaleX );
		mScaledBottom = (int) Math.round( mBottom * mScaleY );
		mScaledPageWidth = (int) Math.round( mPageWidth * mScaleX );
		mScaledPageHeight = (int) Math.round( mPageHeight * mScaleY );
		return;
	}

	public boolean stateFromJson( JSONObject src )
	{
		return true;
	}

	public JSONObject stateToJson() throws JSONException
	{
		return null;
	}

	/**
	 * Writes the type, page size, bounds and a freshly generated hash (not the cached one), and
	 * adds specData only when the subclass returns non-null. Any exception makes it return null
	 * instead of a partial object.
	 */
	public final JSONObject toJson()
	{
		try
		{
			JSONObject result, _data;

			JSONObject _page;

			JSONArray _bounds;

			result = new JSONObject();
			result.put( K_TYPE, typeToStr( mType ) );
			{
				_page = new JSONObject();
				_page.put( K_WIDTH, mPageWidth );
				_page.put( K_HEIGHT, mPageHeight );
				result.put( K_PAGE, _page );
			}
			_bounds = new JSONArray();
			_bounds.put( mLeft );
			_bounds.put( mTop );
			_bounds.put( mRight );
			_bounds.put( mBottom );
			result.put( K_BOUNDS, _bounds );
			result.put( K_HASH, genHashString() );
			_data = genClassSpecificJsonData();
			if ( _data != null )
			{
				result.put( K_DATA, _data );
			}
			return result;
		}
		catch ( Throwable t )
		{
			return null;
		}
	}

	public int top()
	{
		return mTop;
	}

	public int width()
	{
		return mRight - mLeft;
	}

	/**
	 * Only the exact string CROSSWORD maps to CROSSWORD. Any other text, including the empty
	 * string, maps to BOX, and null throws NullPointerException.
	 */
	public static TYPE typeFromStr( String src )
	{
        if ( src.equals( TYPE_CROSSWORD ) )
        {
            return TYPE.CROSSWORD;
        }
        else
        {
            return TYPE.BOX;
        }
	}

	/**
	 * Inverse of typeFromStr for both constants.
	 */
	public static String typeToStr( TYPE src )
	{
		switch ( src )
		{
			case CROSSWORD:
			{
                return TYPE_CROSSWORD;
			}
			case BOX:
            default:
			{
                return TYPE_BOX;
			}
		}
	}

	/**
	 * Example: with a scaled page width of 500, x = 620 on the right page is tested as 120.
	 */
	public boolean containsScaledCoords( float scaledX, float scaledY,
			boolean isOnRightPage )
	{
		// Coordinates on the right page of a spread are shifted by one page width
		if ( isOnRightPage )
		{
			scaledX -= mScaledPageWidth;
		}
		return containsScaledCoords( scaledX, scaledY );
	}
}
