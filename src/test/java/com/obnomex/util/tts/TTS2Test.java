package com.obnomex.util.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.TestP4PApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Reading aloud through TTS2 on Robolectric's TextToSpeech: the text is spoken as the utterances
 * TTSUtils splits it into, in order; skipping back and forth speaks again from there. (The app's
 * App is needed for the event bus.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestP4PApp.class)
public class TTS2Test {

    private final List<String> events = new ArrayList<>();
    /** EV holds its receivers weakly */
    private final EvReceiver receiver = (name, data) -> events.add(name);

    @After
    public void tearDown() {
        ShadowTextToSpeech.reset();
    }

    private TTS2 startedTts() {
        for (String ev : new String[]{"evTtsInitDone", "evTtsSynthetizerPlaybackStopped"})
            EV.register(ev, receiver);
        ShadowTextToSpeech.addLanguageAvailability(new Locale("de"));
        TTS2 tts = (TTS2) new TTS2().init(RuntimeEnvironment.getApplication(), "de");
        shadowOf(tts.ttsEngine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();
        return tts;
    }

    @Test
    public void readsTheUtterancesInOrderUntilTheLast() {
        TTS2 tts = startedTts();
        assertEquals(Arrays.asList("evTtsInitDone"), events);

        TTS.Synthetizer s = tts.newSynthetizer("Erster Satz. Zweiter Satz\nDritter..Ende.", "art-1");
        assertSame(s, tts.newSynthetizer("anderer Text", "art-1"));
        s.play();

        // split at every dot and newline; the empty utterance between two dots stays
        assertEquals(Arrays.asList("Erster Satz", " Zweiter Satz", "Dritter", "", "Ende"),
                shadowOf(tts.ttsEngine).getSpokenTextList());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(s.isPlaying());
        assertEquals(100, s.getCurrentProgress());
        assertEquals("evTtsSynthetizerPlaybackStopped", events.get(events.size() - 1));
    }

    @Test
    public void nextAndPreviousUtteranceSpeakFromThere() {
        TTS2 tts = startedTts();
        TTS.Synthetizer s = tts.newSynthetizer("Eins. Zwei. Drei", "art-2");
        s.play();
        ShadowTextToSpeech engine = shadowOf(tts.ttsEngine);
        engine.getUtteranceProgressListener().onStart("art-2-0");

        assertTrue(s.nextUtterance());
        assertTrue(engine.isStopped());
        // the engine reports the interrupted utterance; speaking resumes at the next one
        engine.getUtteranceProgressListener().onStop("art-2-0", true);
        assertEquals(Arrays.asList("Eins", " Zwei", " Drei", " Zwei", " Drei"), engine.getSpokenTextList());

        engine.getUtteranceProgressListener().onStart("art-2-1");
        assertTrue(s.previousUtterance());
        engine.getUtteranceProgressListener().onStop("art-2-1", true);
        assertEquals(Arrays.asList(" Zwei", " Drei", "Eins", " Zwei", " Drei"),
                engine.getSpokenTextList().subList(3, 8));

        s.stop();
        assertFalse(s.isPlaying());
        assertEquals(0, s.getCurrentProgress());
    }

    @Test
    public void aLongSentenceWhoseLastSpaceIsBefore3000IsSpokenWhole() {
        TTS2 tts = startedTts();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 1499; i++) b.append("a ");
        String text = b.append("Schluss").toString(); // 3005 chars, last space at 2997
        TTS.Synthetizer s = tts.newSynthetizer(text, "art-3");
        assertTrue(s.play());
        assertEquals(text, shadowOf(tts.ttsEngine).getSpokenTextList().get(0));
    }

    @Test
    public void aTextOfOnlyNewlinesSpeaksNothing() {
        TTS2 tts = startedTts();
        TTS.Synthetizer s = tts.newSynthetizer("\n\n", "art-4");
        assertFalse(s.play());
        assertTrue(shadowOf(tts.ttsEngine).getSpokenTextList().isEmpty());
    }
}
