package com.obnomex.util.tts;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Speaks a whole text as one synthetizer. Seeking, pausing and rate changes are not supported
 * here.
 */
public class TTS1 extends TTS implements TextToSpeech.OnInitListener {

    public static final String TAG = TTS1.class.getSimpleName();
	public static final boolean DBG = false;

    protected boolean isPlaying = false;
    protected TextToSpeech ttsEngine;
	protected TTS1 mTTS1;
	

    protected void init() {
    	mTTS1 = this;
    	// The engine initializes asynchronously, and onInit reports the outcome later.
    	ttsEngine = new TextToSpeech(mContext, this, "com.google.android.tts");
    }
    
    public TTS.Synthetizer newSynthetizer(String text, String uuid) {
    	// Only one synthetizer is kept. The previous one is stopped before it is replaced, which
    	// also posts a stopped event for it.
    	if(this.mCurrentSynthetizer != null) {
    		this.releaseSynthetizer();
    	}
    	
    	mCurrentSynthetizer = new TTS1Synthetizer(uuid, text);
    	return mCurrentSynthetizer;
    }

	@Override
	public void onInit(int status) {
        // Exactly one evTtsInitDone is posted per init. It carries this engine on success, and
        // null when init fails, language data is missing or the language is unsupported.
        if (status == TextToSpeech.SUCCESS) {
            int result = ttsEngine.setLanguage(new Locale(getLang()));
            
            if (result == TextToSpeech.LANG_MISSING_DATA) {
                // missing data, install it
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                mContext.startActivity(installIntent);
            } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
            } else {
            	EV.post("evTtsInitDone", this);
            	return;
            }
        }
        EV.post("evTtsInitDone", (TTS)null);
	}

	@Override
	public boolean release() {
		ttsEngine.stop();
		ttsEngine.shutdown();
		return true;
	}

	@Override
	public boolean releaseSynthetizer() {
		if(mCurrentSynthetizer == null)
			return false;
			
		mCurrentSynthetizer.stop();
		mCurrentSynthetizer = null;
		
		return true;
	}
	
	protected class TTS1Synthetizer extends Synthetizer {

		private volatile String mLastUtteranceId;

		protected TTS1Synthetizer(String id, String text) {
			super(id, text);
		}

		@Override
		public boolean play() {
			ttsEngine.setOnUtteranceCompletedListener(mCompletedListener);
			ttsEngine.setOnUtteranceProgressListener(mProgressListener);
			
			int maxUtteranceLength = 3000;
			if(this.getText().length() < maxUtteranceLength) {

				// QUEUE_FLUSH drops anything still queued on the engine before this text is
				// spoken.
				mLastUtteranceId = this.getId();
				ttsEngine.speak(this.getText(), TextToSpeech.QUEUE_FLUSH, null, this.getId());
				
			} else {
				
				// split long texts into chunks ending at a space
				int textLength = getText().length();
		        List<String> chunks = new ArrayList<String>();
		        // This is ceiling division, so 7000 characters give 2 + 1 = 3 chunks.
		        int numOfChunks = textLength / maxUtteranceLength + (textLength % maxUtteranceLength == 0 ? 0 : 1);
		        int offset = 0;
		        // Each chunk ends at the first space at least 3000 characters past its start.
		        // Chunks can therefore run longer than 3000 but never split a word.
		        int max = getText().indexOf(" ", maxUtteranceLength);
		        if(max < 0) max = textLength;
		        for (int i = 1; i <= numOfChunks; i++){
		            chunks.add(getText().substring(offset, max));
		            offset = max;
		            if(max + 3000 < textLength) {
		            	max = getText().indexOf(" ", max+3000);
		            	if(max < 0) max = textLength;
		            } else { 
		            	max = textLength;
		            }
		        }
	            
		        mLastUtteranceId = this.getId() + "-" + (chunks.size() - 1);
		        for(int i = 0; i < chunks.size(); i++) {
		        	// QUEUE_ADD keeps the chunks in order, and each id gets a "-index" suffix.
		        	ttsEngine.speak(chunks.get(i), TextToSpeech.QUEUE_ADD, null, this.getId() + "-" + i);
		        }
 			}
			
			isPlaying = true;
			EV.post("evTtsSynthetizerPlaybackStarted", this);
			
			return true;
		}
		
		
		protected UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
			
			@Override
			public void onStart(String utteranceId) {
				EV.post("evTtsSynthetizerPlaybackStarted", TTS1Synthetizer.this);
			}
			
			@Override
			public void onError(String utteranceId) {
				isPlaying = false;
				EV.post("evTtsSynthetizerPlaybackStopped", TTS1Synthetizer.this);
			}
			
			@Override
			public void onDone(String utteranceId) {
				if(!utteranceId.equals(mLastUtteranceId)) return;
				isPlaying = false;
				EV.post("evTtsSynthetizerPlaybackStopped", TTS1Synthetizer.this);
			}
		};

		protected TextToSpeech.OnUtteranceCompletedListener mCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
			
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				isPlaying = false;
				EV.post("evTtsSynthetizerPlaybackStopped", TTS1Synthetizer.this);
			}
		};
		
		/**
		 * Unsupported operations return false so callers can tell they had no effect.
		 */
		@Override
		public boolean restartCurrentUtterance() { return false; }

		@Override
		public boolean pause() { return false; }

		@Override
		public boolean nextUtterance() { return false; }

		@Override
		public boolean previousUtterance() { return false; }

		@Override
		public boolean setSpeechRate(float rate) { return false; }

		@Override
		public boolean isPlaying() { return isPlaying; }

		@Override
		public boolean stop() {
			ttsEngine.stop();
			isPlaying = false;
			EV.post("evTtsSynthetizerPlaybackStopped", TTS1Synthetizer.this);
			return true;
		}

		@Override
		public int getCurrentProgress() { return 0; }

		@Override
		public float getSpeechRate() { return 1; }
	}


	@Override
	public TTS.Synthetizer newSynthetizer(String text, String uuid, List<String> utterancesList) {
		return newSynthetizer(text, uuid);
	}

}
