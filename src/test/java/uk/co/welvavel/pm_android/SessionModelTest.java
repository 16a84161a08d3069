/*
 * Checks that a set read from JSON comes back sanitised and can be reshaped, and that it survives
 * a write and re-read. The first test reads one set and checks the repeats and bpm factor it gets
 * by default. It then inflates, tidies and recalculates the bars of its two parts, and checks that
 * an unreadable field makes fromJson return null. The second test round-trips the last cloud
 * update date and the whole session. It then repeats that round trip in 400 tasks on a pool of
 * four threads, each with its own date.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionModelTest {
    /**
     * One set holding one tune at 90 bpm in 2/4. Part A has a repeat of 0 and bars repeated 3 and
     * 1. Part B gives no repeat and has a plain bar and a custom bar repeated 2. The repeats of 0
     * are what the first test expects to read back as 1.
     */
    private static final String SET = "{\"set\":{\"name\":\"S\",\"repeat\":0,\"tunes\":[{\"name\":\"T\",\"repeat\":0,"
            + "\"barDetails\":{\"bpm\":90.0,\"timeSignatureNumerator\":2,\"timeSignatureDenominator\":4,\"tuneType\":\"march\"},"
            + "\"parts\":[{\"name\":\"A\",\"repeat\":0,\"bars\":[{\"repeat\":3},{\"repeat\":1}]},"
            + "{\"name\":\"B\",\"bars\":[{\"repeat\":1},{\"isCustom\":true,\"repeat\":2}]}]}]}}";

    @Test
    public void readsSanitisesAndReshapesASet() {
        MetronomeSession.Session s = MetronomeSession.Session.Companion.fromJson(SET);
        assertEquals(1, s.getSet().getRepeat());
        MetronomeSession.Tune tune = s.getSet().getTunes().get(0);
        assertEquals(1, tune.getRepeat());
        // The JSON gives no bpm factor, so 1.0 here is the value a read tune gets by default.
        assertEquals(1.0, tune.getBpmFactor(), 0.0);
        MetronomeSession.Part a = tune.getParts().get(0), b = tune.getParts().get(1);
        assertEquals(1, a.getRepeat());
        assertEquals(MetronomeSession.TuneType.march, tune.getBarDetails().getTuneType());

        b.inflateBars();                       // [1, custom x2] -> three bars of repeat 1
        assertEquals(3, b.getBars().size());
        assertTrue(b.getBars().get(2).isCustom());
        b.tidyBars();                          // a custom bar keeps the part as it is
        assertEquals(3, b.getBars().size());

        tune.recalculateParts(8, true);        // A: [3,1] -> padded to 8 plain bars, collapsed to one bar x8
        assertEquals(1, a.getBars().size());
        assertEquals(8, a.getBars().get(0).getRepeat());
        // Part A read back with a repeat of 1 and now reports 2 after recalculation with the flag
        // true.
        assertEquals(2, a.getRepeat());
        // The single collapsed bar carries the tune's 90 bpm in its own custom details.
        assertEquals(90.0, a.getBars().get(0).getCustomDetails().getBpm(), 0.0);
        assertEquals(8, b.calcNumBars());      // B keeps its custom bar among 8
        assertTrue(b.getBars().get(2).isCustom());
        // A string where a number belongs makes fromJson return null rather than throw.
        assertNull(MetronomeSession.Session.Companion.fromJson("{\"set\":{\"repeat\":\"x\"}}"));
    }

    @Test
    public void lastCloudUpdateSurvivesJson() throws Exception {
        MetronomeSession.Session s = MetronomeSession.Session.Companion.fromJson(SET);
        // The 123 milliseconds make the check fail if the round trip kept only whole seconds.
        Date when = new Date(1700000000123L);
        s.getHeaders().setLastCloudUpdate(when);
        MetronomeSession.Session back = MetronomeSession.Session.Companion.fromJson(s.toJson());
        assertEquals(when, back.getHeaders().getLastCloudUpdate());
        // The whole session, not only the date, must compare equal after the round trip.
        assertEquals(s, back);

        // Sets are read and written on several threads at once.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Date> sent = new ArrayList<>();
        List<Future<Date>> read = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            // Each task gets its own date a day and 123 ms after the last, for example i = 1 gives
            // 1700086400246; the long literal keeps i times the step from overflowing.
            Date date = new Date(1700000000123L + i * 86_400_123L);
            sent.add(date);
            read.add(pool.submit(() -> {
                MetronomeSession.Session one = MetronomeSession.Session.Companion.fromJson(SET);
                one.getHeaders().setLastCloudUpdate(date);
                return MetronomeSession.Session.Companion.fromJson(one.toJson()).getHeaders().getLastCloudUpdate();
            }));
        }
        // Future.get blocks until the task is done and rethrows any failure, so a task that threw
        // fails the test; the futures keep submission order, so each result is matched to its own
        // date.
        for (int i = 0; i < sent.size(); i++) assertEquals(sent.get(i), read.get(i).get());
        pool.shutdown();
    }
}
