/*
 * Loads sessions built as JSON strings into one MetronomeEngine and checks the bars it unrolls,
 * their frame timing and the mixed sample buffer, then a buffered bpm update and MetronomePlayer's
 * audio thread. details builds a bar's timing, oneBar wraps it in a set of one tune, one part and
 * one bar, and load clears the engine, gives it sound sets and the session, and returns its bars.
 * Frame counts assume 44100 frames a second, so one beat at 120 bpm spans 22050 frames.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native engine, driven through MetronomeEngine as MetronomePlayer drives it. */
@RunWith(RobolectricTestRunner.class)
public class MetronomeEngineTest {
    private final MetronomeEngine engine = new MetronomeEngine();

    /**
     * Writes bpm with a .0 suffix and splits the signature at the slash; extra is pasted inside
     * the object, so it must be empty or begin with a comma.
     */
    private static String details(String sig, int bpm, String extra) {
        String[] ts = sig.split("/");
        return "{\"bpm\":" + bpm + ".0,\"timeSignatureNumerator\":" + ts[0] + ",\"timeSignatureDenominator\":" + ts[1]
                + extra + "}";
    }

    /** One tune of one part of one bar; a bar repeat of 0 makes it the endless last bar. */
    private static String oneBar(String set, String details, int barRepeat) {
        // The set argument is pasted before the tunes key, so when not empty it must end with a
        // comma.
        return "{\"set\":{" + set + "\"tunes\":[{\"name\":\"T\",\"barDetails\":" + details
                + ",\"parts\":[{\"name\":\"A\",\"bars\":[{\"repeat\":" + barRepeat + "}]}]}]}}";
    }

    /**
     * The engine field is shared by the calls, so each one clears it before setting sound sets and
     * session; the varargs become the set of sound set ids.
     */
    private List<SessionNotes.Bar> load(String json, Integer... soundSets) {
        engine.clear();
        engine.setSoundSets(new HashSet<>(Arrays.asList(soundSets)));
        engine.setupSession(MetronomeSession.Session.Companion.fromJson(json));
        return engine.getSessionNotes$main().getBars();
    }

    private static void assertFrames(List<Double> actual, double... expected) {
        assertEquals(expected.length, actual.size());
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], actual.get(i), 1e-6);
    }

    /**
     * Reads consecutive pieces of the given lengths from start onward and joins them, so comparing
     * one long read with several short ones shows getBuffer carries on seamlessly across calls;
     * each piece must come back at exactly its requested length.
     */
    private float[] read(int start, int... pieces) {
        int total = 0;
        for (int n : pieces) total += n;
        float[] out = new float[total];
        int at = 0;
        for (int n : pieces) {
            float[] part = engine.getBuffer(start + at, n);
            assertEquals(n, part.length);
            System.arraycopy(part, 0, out, at, n);
            at += n;
        }
        return out;
    }

    @Test
    public void barsTakeTheirTimingFromBpmAndTimeSignature() {
        List<SessionNotes.Bar> bars = load(oneBar("", details("4/4", 120, ""), 0), 0);
        assertEquals(1, bars.size());
        SessionNotes.Bar bar = bars.get(0);
        // Four beats of 22050 frames make 88200; the 6/8 bar below counts as two beats.
        assertEquals(88200.0, bar.getNumFrames(), 1e-6);
        assertFrames(bar.getBeatFrames(), 0, 22050, 44100, 66150);
        assertTrue(bar.getInfiniteRepeat());
        assertEquals(2, load(oneBar("", details("6/8", 76, ""), 1), 0).get(0).getNumBeats());
    }

    @Test
    public void aSetUnrollsItsRepeatsWithABreakFromSoundSetTwo() {
        String tuneA = "{\"name\":\"A\",\"repeat\":2,\"barDetails\":" + details("4/4", 120, "")
                + ",\"parts\":[{\"name\":\"1\",\"repeat\":2,\"bars\":[{\"repeat\":2}]}]}";
        // B's break takes the last beat of A and two beats of its own, timed as B (2/4 at 60)
        String tuneB = "{\"name\":\"B\",\"barDetails\":" + details("2/4", 60, "")
                + ",\"breakDetails\":{\"startBeat\":-1,\"numBeats\":2},\"parts\":[{\"name\":\"x\",\"bars\":[{},"
                + "{\"isCustom\":true,\"customDetails\":" + details("3/4", 60, "") + "}]}]}";
        List<SessionNotes.Bar> bars = load("{\"set\":{\"repeat\":2,\"tunes\":[" + tuneA + "," + tuneB + "]}}", 0, 2);

        assertEquals(22, bars.size());                 // 2 x (A: 2 x 2 x 2 bars, a break, B: 2 bars)
        // Each bar must start where the ones before it end, so beat frames run on across the whole
        // unrolled set.
        double start = 0;
        for (SessionNotes.Bar bar : bars) {
            assertEquals(start, bar.getBeatFrames().get(0), 1e-6);
            start += bar.getNumFrames();
        }
        // Columns are set repeat, tune, tune repeat, part, part repeat and bar; the break at
        // position 8 has part and bar of -1.
        int[][] indices = {{0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 1, 0}, {0, 0, 0, 0, 1, 1},
                {0, 0, 1, 0, 0, 0}, {0, 0, 1, 0, 1, 1}, {0, 1, 0, -1, 0, -1}, {0, 1, 0, 0, 0, 0}, {0, 1, 0, 0, 0, 1},
                {1, 0, 0, 0, 0, 0}};
        int[] at = {0, 1, 2, 3, 4, 7, 8, 9, 10, 11};
        for (int i = 0; i < at.length; i++) {
            SessionNotes.Bar b = bars.get(at[i]);
            assertArrayEquals("bar " + at[i], indices[i], new int[]{b.getSetRepeatIndex(), b.getTuneIndex(),
                    b.getTuneRepeatIndex(), b.getPartIndex(), b.getPartRepeatIndex(), b.getBarIndex()});
        }
        assertEquals(3, bars.get(7).getNumBeats());     // A's last bar lost a beat to the break
        // Three beats at 120 bpm: 3 x 22050 = 66150.
        assertEquals(66150.0, bars.get(7).getNumFrames(), 1e-6);
        SessionNotes.Bar brk = bars.get(8);
        assertEquals(2, brk.getSoundSetId());
        assertEquals(3, brk.getNumBeats());
        // The break counts A's lost beat plus its own two, all at B's 60 bpm: 3 x 44100 = 132300
        // frames.
        assertEquals(132300.0, brk.getNumFrames(), 1e-6);
        assertEquals(3, bars.get(10).getNumBeats());    // B's custom 3/4 bar
        // Only the break uses sound set 2; the last bar of the second pass through the set is back
        // on set 0.
        assertEquals(0, bars.get(21).getSoundSetId());
    }

    @Test
    public void rhythmAndSwingPlaceSubdivisions() {
        String eighths = ",\"rhythm\":\"twoEighths\"";
        // Two eighths split each 22050-frame beat at its half, 11025, then every 22050; swing 4/3
        // moves that point to two thirds of the beat, 14700.
        assertFrames(load(oneBar("", details("4/4", 120, eighths), 1), 0).get(0).getSubdivisionFrames(),
                11025, 33075, 55125, 77175);
        // Swing level 10 (4/3) makes the pair 2:1
        assertFrames(load(oneBar("", details("4/4", 120, eighths + ",\"swing\":1.3333333333333333"), 1), 0)
                .get(0).getSubdivisionFrames(), 14700, 36750, 58800, 80850);
        // A cut a third of its dot takes the last quarter of the beat
        SessionNotes.Bar dotCut = load(oneBar("\"dotCutFactor\":0.3333333333333333,",
                details("2/4", 120, ",\"rhythm\":\"dotCut\""), 1), 0).get(0);
        // With beats of 22050 frames the subdivision lands at three quarters of each, 16537.5 and
        // 22050 + 16537.5.
        assertFrames(dotCut.getSubdivisionFrames(), 16537.5, 38587.5);
        // A strathspey swings its beats in pairs
        assertFrames(load(oneBar("", details("4/4", 120,
                ",\"swing\":1.3333333333333333,\"tuneType\":\"strathspey\""), 1), 0).get(0).getBeatFrames(),
                0, 29400, 44100, 73500);
    }

    @Test
    public void soundBufferMixesSamplesAtTheirBeatsAndLevels() {
        String levels = ",\"levels\":[1.0,0.8,0.7],\"accents\":[true,false,false,false]";
        load(oneBar("", details("4/4", 120, levels), 1), 0);
        float[] out = read(1, 30000);                                   // played from a bar start + 1
        assertArrayEquals(out, read(1, 22100, 7900), 0f);               // pieces join, even inside a click
        float[] beat = SoundSetManager.Companion.loadSoundSample(0, 1);
        float[] accent = SoundSetManager.Companion.loadSoundSample(0, 0);
        // out[i] holds frame i + 1, so out[22048] is frame 22049, silent just before beat 2, and
        // from out[22049] the beat sample starts at frame 22050, scaled by level 0.8.
        assertEquals(0f, out[22048], 0f);
        for (int j = 0; j < beat.length; j++) {
            assertEquals(0.8f * 2.0f * beat[j], out[22049 + j], 1e-6f);    // main beat x master volume 2.0
        }
        assertEquals(Math.min(1f, 2.0f * accent[5]), out[4], 1e-6f);        // the accented downbeat's tail
        assertArrayEquals(new float[100], read(88200, 100), 0f);            // silent past the end

        // A bar repeat of 0 makes the bar endless, so the second beat at 22050 can be compared
        // with the same offset five bars on.
        load(oneBar("", details("4/4", 120, levels), 0), 0);
        float[] first = read(22050, 300);
        assertTrue(first[10] != 0f);
        assertArrayEquals(first, read(5 * 88200 + 22050, 300), 0f);      // the endless bar repeats
    }

    @Test
    public void aBpmFactorUpdateIsPreparedToggledAndSaved() {
        // The set name mixes an escaped non-ASCII letter and a surrogate pair, checked below to
        // survive the save.
        load(oneBar("\"name\":\"P\\u00ecob \uD834\uDD1E\",", details("4/4", 100, ""), 0), 0);
        SessionUpdateParams update = new SessionUpdateParams();
        update.setUpdateBpmFactor(true);
        update.setBpmFactor(0.5);
        update.setTuneIndex(0);
        update.setMasterVolume(2.0);
        // Preparing an update leaves the playing bars at 100 bpm; only toggleBuffers swaps the
        // prepared notes in.
        assertTrue(engine.prepareSessionUpdate(update));
        assertEquals(100.0, engine.getSessionNotes$main().getBars().get(0).getBpm(), 1e-9);
        engine.toggleBuffers();
        SessionNotes.Bar bar = engine.getSessionNotes$main().getBars().get(0);
        assertEquals(50.0, bar.getBpm(), 1e-9);
        // At 50 bpm a beat spans 44100 x 60 / 50 = 52920 frames, so four make 211680.
        assertEquals(211680.0, bar.getNumFrames(), 1e-6);
        MetronomeSession.Session saved = engine.fetchCurrentSession();
        assertEquals(0.5, saved.getSet().getTunes().get(0).getBpmFactor(), 0.0);
        assertTrue(saved.isAMetronomeSet());                             // the endless bar survives
        assertEquals("P\u00ecob \uD834\uDD1E", saved.getSet().getName());

        SessionUpdateParams pending = new SessionUpdateParams();       // a volume change merged into a waiting update
        SessionUpdateParams volume = new SessionUpdateParams();
        volume.setUpdateVolume(true);
        volume.setMasterVolume(0.5);
        // The pending update is otherwise empty, so after the merge it carries the volume change's
        // master volume.
        pending.combineSessionUpdates(volume);
        assertEquals(0.5, pending.getMasterVolume(), 0.0);
    }

    /**
     * Collects live threads whose class name starts with MetronomePlayer's, which takes in classes
     * nested in it.
     */
    private static Set<Thread> audioThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.isAlive() && t.getClass().getName().startsWith(MetronomePlayer.class.getName()))
                .collect(Collectors.toSet());
    }

    @Test
    public void aPlayerWithoutAContextPlaysOnOneAudioThreadThatFinaliseEnds() throws Exception {
        Set<Thread> before = audioThreads();
        MetronomePlayer player = new MetronomePlayer(null);
        player.setSession(MetronomeSession.Session.Companion.fromJson(oneBar("", details("4/4", 100, ""), 0)));
        player.startAudio();
        player.play$main(0, "P");                  // starts the audio again before its thread has made a track
        // Polls every 20 ms for up to 100 tries, about two seconds, until the player reports a
        // played frame.
        for (int i = 0; i < 100 && player.getLastPlayedFrame() <= 0; i++) Thread.sleep(20);
        assertTrue(player.getActivelyPlaying());
        assertTrue(player.getLastPlayedFrame() > 0);
        Set<Thread> started = audioThreads();
        started.removeAll(before);
        // Exactly one new audio thread may appear, even though audio was started twice.
        assertEquals(1, started.size());

        // finalise must end that thread; each one is joined for up to two seconds before checking
        // that none is alive.
        player.finalise();
        for (Thread t : started) t.join(2000);
        assertTrue(started.stream().noneMatch(Thread::isAlive));
    }
}
