package com.obnomex.util.tts;

import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EV;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Speaks a text as a list of utterances and tracks the current index, so playback can be paused,
 * resumed, skipped and restarted.
 */
public class TTS2 extends TTS implements TextToSpeech.OnInitListener {

    public static final String TAG = TTS2.class.getSimpleName();
	public static final boolean DBG = false;

    protected boolean isPlaying = false;
    protected float speedRate = 1.0f;
    protected TextToSpeech ttsEngine;
	protected TTS2 mTTS2;


    protected void init() {
    	mTTS2 = this;
    	ttsEngine = new TextToSpeech(mContext, this, "com.google.android.tts");
    }

    public TTS.Synthetizer newSynthetizer(String text, String uuid) {
    	// Asking again for the same id returns the existing synthetizer with its position intact.
    	// A different id stops and replaces it.
    	if(this.mCurrentSynthetizer != null && !mCurrentSynthetizer.getId().equals(uuid)) {
    		this.releaseSynthetizer();
    	} else if(this.mCurrentSynthetizer != null && mCurrentSynthetizer.getId().equals(uuid)) {
    		return mCurrentSynthetizer;
    	}
    	
    	mCurrentSynthetizer = new TTS2Synthetizer(uuid, text, TTSUtils.utterancesSeparetedByNewLinesAndDots(text));
    	return mCurrentSynthetizer;
    }

    

	@Override
	public void onInit(int status) {
		boolean success = false;
        if (status == TextToSpeech.SUCCESS) {
            int result = ttsEngine.setLanguage(new Locale(getLang()));
            
            if (result == TextToSpeech.LANG_MISSING_DATA) {
                // missing data, install it
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                mContext.startActivity(installIntent);
            } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
            } else {
            	success = true;
            }
        }
        // Exactly one evTtsInitDone is posted per init: this engine on success, null otherwise.
        EV.post("evTtsInitDone", success ? this : (TTS)null);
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
	
	
	
	protected class TTS2Synthetizer extends Synthetizer  {

		/**
		 * Both indices are -1 before anything has started and after stop().
		 */
		protected int lastStartedIndex = -1;
		protected int lastEndedIndex = -1;
		/**
		 * Set before ttsEngine.stop() so the stop callback that follows replays from
		 * lastStartedIndex instead of ending playback.
		 */
		boolean restartRequested = false; 
		
		protected TTS2Synthetizer(String id, String text, List<String> utterancesList) {
			super(id, text, utterancesList);
		}
		
		

		@Override
		public boolean play() {
			ttsEngine.setOnUtteranceCompletedListener(mCompletedListener);
			ttsEngine.setOnUtteranceProgressListener(mProgressListener);
			
			if(mUtterancesList.size() > 0) {
		        // Resumes at the utterance last started, so an interrupted one is spoken again
		        // from its beginning. The "id-index" form lets callbacks recover the index.
		        for(int i = lastStartedIndex >= 0 ? lastStartedIndex : 0; i < mUtterancesList.size(); i++) {
		        	ttsEngine.speak(mUtterancesList.get(i), TextToSpeech.QUEUE_ADD, null, this.getId() + "-" + i);
		        }
			} else {
				return false;
			}
			
			isPlaying = true;
			EV.post("evTtsSynthetizerPlaybackStarted", this);
			
			return true;
		}
		
		
		protected UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
			
			@Override
			public void onStart(String utteranceId) {
				isPlaying = true;
				int utteranceIndex = parseUtteranceIndex(utteranceId);
				if(utteranceIndex != -1)
					lastStartedIndex = utteranceIndex;
				EV.post("evTtsSynthetizerPlaybackStarted", TTS2Synthetizer.this);
			}
			
			@Override
			public void onError(String utteranceId) {
				isPlaying = false;
				EV.post("evTtsSynthetizerPlaybackStopped", TTS2Synthetizer.this);
			}
			
			@Override
			public void onDone(String utteranceId) {
				int utteranceIndex = parseUtteranceIndex(utteranceId);
				if(utteranceIndex != -1)
					lastEndedIndex = utteranceIndex;
				
				EV.post("evTtsSynthetizerPlaybackFinishedUtterance", TTS2Synthetizer.this);
				// Only the end of the final utterance ends playback. Earlier ones post just the
				// per-utterance event.
				if(utteranceIndex == mUtterancesList.size() - 1) {
					isPlaying = false;
					EV.post("evTtsSynthetizerPlaybackStopped", TTS2Synthetizer.this);
				}
				
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { // onStop is only called from API 23 on, so restart here
					if(restartRequested) {
						restartRequested = false;
						play();
					}
				}
			}
			
			@Override
			public void onStop(String utteranceId, boolean interrupted) {
				// An interrupted stop with a pending restart came from a seek or rate change, so
				// the queue is rebuilt from lastStartedIndex. Any other interruption ends
				// playback.
				if(restartRequested && interrupted == true) {
				    EV.post("evTtsSynthetizerPlaybackFinishedUtterance", TTS2Synthetizer.this);
					restartRequested = false;
					play();
				} else if(interrupted == true) {
					isPlaying = false;
					EV.post("evTtsSynthetizerPlaybackStopped", TTS2Synthetizer.this);
				}
			}
		};
		
		protected TextToSpeech.OnUtteranceCompletedListener mCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
			
			@Override
			public void onUtteranceCompleted(String utteranceId) {
				isPlaying = false;
				EV.post("evTtsSynthetizerPlaybackStopped", TTS2Synthetizer.this);
			}
		};
		
		@Override
		public boolean restartCurrentUtterance() {
			if(!isPlaying()) return false;
			
			restartRequested = true;
			ttsEngine.stop();
			
			return true; 
		}

		@Override
		public boolean pause() { 
			// The indices are kept, so a later play() resumes at the current utterance. stop()
			// resets them to start over.
			ttsEngine.stop();
			isPlaying = false;
			EV.post("evTtsSynthetizerPlaybackStopped", TTS2Synthetizer.this);
			return true;
		}

		@Override
		public boolean nextUtterance() {
			if(!isPlaying()) return false;
			
			// Skipping moves lastStartedIndex and restarts through the stop callback. At the last
			// utterance it pauses instead.
			if(lastStartedIndex+1 < mUtterancesList.size()) {
				lastStartedIndex++;
				lastEndedIndex++;
				restartRequested = true;
				ttsEngine.stop();
			} else {
				pause();
			}
			
			return true;
		}

		@Override
		public boolean previousUtterance() {
			if(!isPlaying()) return false;
			
			// lastStartedIndex never drops below 0, while lastEndedIndex can reach -1.
			if(lastStartedIndex > 0) {
				this.lastStartedIndex--;
			}
			if(lastEndedIndex >= 0) {
				this.lastEndedIndex--;
			}
			 
			restartRequested = true;
			ttsEngine.stop();
			
			return true;
		}

		@Override
		public boolean setSpeechRate(float rate) {
			// The engine applies a new rate only to later speak calls, so while playing, the
			// current utterance is restarted to take it up at once.
			if(speedRate != rate) {
				if(isPlaying()) {
					restartRequested = true;
					ttsEngine.setSpeechRate(rate);
					ttsEngine.stop();
				} else {
					ttsEngine.setSpeechRate(rate);
				}
				speedRate = rate;
			}
			return true;
		}
		
		@Override
		public boolean isPlaying() { return isPlaying; }

		@Override
		public boolean stop() {
			lastStartedIndex = -1;
			lastEndedIndex = -1;
			ttsEngine.stop();
			isPlaying = false;
			EV.post("evTtsSynthetizerPlaybackStopped", TTS2Synthetizer.this);
			return true;
		}

		@Override
		public int getCurrentProgress() {

			int lastUtteranceIndex = mUtterancesList.size()-1;
			int progress = 0;
			
			// Returns 100 once the last utterance has finished and 0 before any has. Otherwise it
			// is the share of characters up to the utterance last started: lengths 100, 300, 100
			// with index 1 started give 400/500 = 80.
			if(lastEndedIndex == lastUtteranceIndex) {
				return 100;
			} else if(lastEndedIndex != -1){

				int totalCharRead = 0;
				int totalChar = 0;
				for(int i = 0; i < mUtterancesList.size(); i++) {
					if(i <= lastStartedIndex) totalCharRead += mUtterancesList.get(i).length();
					totalChar += mUtterancesList.get(i).length();
				}
				
				progress = (int)(((float)totalCharRead / totalChar) * 100);
			}
			
			return progress;
		}

		@Override
		public float getSpeechRate() {
			return speedRate;
		}
	}



	// returns the last number in the utterance id, or -1 if there is none
	private int parseUtteranceIndex(String utteranceId) {
		// Matches a digit run with no digit after it, so "abc-12" gives 12. A run beyond int range
		// makes Integer.valueOf throw NumberFormatException.
		final String regex = "(\\d+)(?!.*\\d)";
		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(utteranceId);
		String matchResult = null;
		while (matcher.find()) {
			matchResult = matcher.group(0);
		}
		if(matchResult != null) {
			return Integer.valueOf(matchResult);
		} else {
			return -1;
		}
	}



	@Override
	public TTS.Synthetizer newSynthetizer(String text, String uuid, List<String> utterancesList) {
		if(utterancesList == null) return newSynthetizer(text, uuid);
		
    	if(this.mCurrentSynthetizer != null && !mCurrentSynthetizer.getId().equals(uuid)) {
    		this.releaseSynthetizer();
    	} else if(this.mCurrentSynthetizer != null && mCurrentSynthetizer.getId().equals(uuid)) {
    		return mCurrentSynthetizer;
    	}
    	
    	mCurrentSynthetizer = new TTS2Synthetizer(uuid, text, utterancesList);
    	return mCurrentSynthetizer;
	}

}
