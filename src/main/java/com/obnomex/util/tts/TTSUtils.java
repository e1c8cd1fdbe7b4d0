package com.obnomex.util.tts;

import java.util.ArrayList;
import java.util.List;

public class TTSUtils {

	public static List<String> utterancesSeparetedByNewLinesAndDots(String text) {
		if(text == null) return new ArrayList<String>();
		
		// Newlines and dots both end an utterance and are removed. split drops trailing empty
		// tokens but keeps inner ones, so "a..b" gives "a", "", "b".
		String regex = "\\n|\\.";
		String[] tokens = text.split(regex);
		List<String> utterancesList = new ArrayList<String>();
		
		int maxUtteranceLength = 3000;
		
		for(String token : tokens) {
			if(token.length() <= maxUtteranceLength) {
				utterancesList.add(token);
			} else {
				
				// split long tokens into chunks ending at a space
				int textLength = token.length();
		        // Tokens over 3000 characters are cut at the first space at least 3000 characters
		        // into each chunk, keeping words whole.
		        int numOfChunks = textLength / maxUtteranceLength + (textLength % maxUtteranceLength == 0 ? 0 : 1);
		        int offset = 0;
		        int max = token.indexOf(" ", maxUtteranceLength);
		        if(max < 0) max = textLength;
		        for (int i = 1; i <= numOfChunks; i++){
		            utterancesList.add(token.substring(offset, max));
		            offset = max;
		            if(max + 3000 < textLength) {
		            	max = token.indexOf(" ", max+3000);
		            	if(max < 0) max = textLength;
		            } else { 
		            	max = textLength;
		            }
		        }
				
			}
		}
		
		return utterancesList;
	}


	/**
	 * Maps a speech rate setting value to a speech rate.
	 * 
	 * @param value the speech rate setting value
	 * @return the speech rate
	 * */
	public static float calculateDefaultSpeechRate(int value) {
		float rate;

		// Two linear ranges meet near 1.0: 0 gives 0.5, 49 gives 0.99, 50 gives 1.0 and 100 gives
		// 2.0.
		if(value >= 50) {
			rate = (float)((value * 0.01) * 2.0f);
		} else {
			rate = (float)((value * 0.01) + 0.5f);
		}

		return rate;
	}

}
