/*
 * Turns page pixel data into interactive objects by running a fixed chain of detectors. It also
 * rebuilds objects from JSON by dispatching on the stored type string to the crossword or box
 * constructor.
 */
package com.obnomex.pdf.interactive;

import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveObjectFactory
{

	protected InteractiveObjectDetector[]      mDetectors;

	public InteractiveObjectFactory(
			InteractiveObjectDetector... interactiveObjectDetectors )
	{
		mDetectors = interactiveObjectDetectors;
	}

	/**
	 * Each detector receives the list built so far, and its return value becomes the input for the
	 * next, so detector order decides what later detectors see.
	 */
	public List<InteractiveObject> detectObjects( final int[][] pageData )
	{
		List<InteractiveObject> result;

		if ( mDetectors == null || mDetectors.length == 0 )
		{
			throw new IllegalStateException(
					"Not configured for InteractiveObject detection" );
		}
		result = new ArrayList<InteractiveObject>();
		for ( int i = 0; i < mDetectors.length; i++ )
		{
			result = mDetectors[i].detectObjects( pageData, result );
		}
		return result;
	}

	/**
	 * An index past the end gives null.
	 */
	public InteractiveObjectDetector getDetector( int detectorIndex )
	{
		if ( detectorIndex < mDetectors.length )
		{
			return mDetectors[detectorIndex];
		}
		return null;
	}

	public InteractiveObject loadFromJson( JSONObject src )
			throws JSONException
	{
		// A missing type key becomes the empty string, which typeFromStr maps to BOX.
		InteractiveObject.TYPE _type = InteractiveObject.typeFromStr( src.optString( "type", "" ) );
		switch ( _type )
		{
			case CROSSWORD:
			{
				return new Crossword( src );
			}
			case BOX:
			default:
			{
				return new Box( src );
			}
		}
	}

	public List<InteractiveObject> loadFromJsonArray( JSONArray src )
	{
		List<InteractiveObject> result;

		// All-or-nothing: if any element fails to load, the stack trace is printed and an empty
		// list is returned instead of the partial result.
		try
		{
			result = new ArrayList<InteractiveObject>();
			for ( int i = 0; i < src.length(); i++ )
			{
				result.add( loadFromJson( src.getJSONObject( i ) ) );
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			result = new ArrayList<InteractiveObject>();
		}
		return result;
	}
}
