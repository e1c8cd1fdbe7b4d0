package com.obnomex.util.tts;

import android.content.Context;

import java.util.List;

/**
 * Reads texts aloud through Android's TextToSpeech. TTS1 speaks a text as a whole, TTS2 as a list
 * of utterances; either posts evTtsInitDone once its engine is ready.
 */
public abstract class TTS {

    protected Context mContext;
    protected String mLang;
    protected Synthetizer mCurrentSynthetizer;

    /** Starts the engine for the language (an ISO 639 code such as "de"). */
    public TTS init(Context context, String lang) {
        mContext = context;
        mLang = lang;
        init();
        return this;
    }

    protected abstract void init();

    public String getLang() {
        return mLang;
    }

    public Synthetizer getCurrentSynthetizer() {
        return mCurrentSynthetizer;
    }

    public abstract boolean release();

    public abstract boolean releaseSynthetizer();

    public abstract Synthetizer newSynthetizer(String text, String uuid);

    public abstract Synthetizer newSynthetizer(String text, String uuid, List<String> utterancesList);

    /** One text to speak, with its id; TTS2 speaks it utterance by utterance. */
    public abstract static class Synthetizer {
        private final String mId;
        private final String mText;
        protected final List<String> mUtterancesList;

        protected Synthetizer(String id, String text) {
            this(id, text, null);
        }

        protected Synthetizer(String id, String text, List<String> utterancesList) {
            mId = id;
            mText = text;
            mUtterancesList = utterancesList;
        }

        public String getId() {
            return mId;
        }

        public String getText() {
            return mText;
        }

        public abstract boolean play();

        public abstract boolean pause();

        public abstract boolean stop();

        public abstract boolean nextUtterance();

        public abstract boolean previousUtterance();

        public abstract boolean restartCurrentUtterance();

        public abstract boolean setSpeechRate(float rate);

        public abstract float getSpeechRate();

        public abstract boolean isPlaying();

        /** Percent of the text read so far. */
        public abstract int getCurrentProgress();
    }
}
