/*
 * Checks the full-unlock live data of the BillingRepository returned by getInstance. It starts out
 * empty where no store answers, and then follows rows written to the local billing database.
 * Writes run on another thread, and the main looper is pumped until the observer has seen the
 * number of values expected. Cleanup deletes the row again and ends the connections.
 */
package uk.co.welvavel.common.iab.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.co.welvavel.common.iab.v2.localdb.EntitlementsDao;
import uk.co.welvavel.common.iab.v2.localdb.FullUnlock;
import uk.co.welvavel.common.iab.v2.localdb.LocalBillingDb;

@RunWith(RobolectricTestRunner.class)
public class BillingRepositoryTest {

    // Room refuses writes on the main thread, so the test writes from another one.
    private static void offMain(Runnable write) throws InterruptedException {
        // join waits for the write, so polling starts only after the row is stored.
        Thread thread = new Thread(write);
        thread.start();
        thread.join();
    }

    /**
     * Polls up to 500 times, 10 ms apart, for about 5 s in all, running the main looper each round
     * so posted live values reach the observer. On timeout it returns quietly and leaves the
     * assertions to fail.
     */
    private static void idleUntil(List<?> seen, int count) throws InterruptedException {
        for (int i = 0; i < 500 && seen.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void lockedUntilAFullUnlockIsRecorded() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        BillingRepository billing = BillingRepository.Companion.getInstance(app,
                new ArrayList<>(Collections.singletonList("uk.co.welvavel.pipersmetronome.unlock.android")),
                new ArrayList<>(), new ArrayList<>());
        billing.startDataSourceConnections();
        List<FullUnlock> seen = Collections.synchronizedList(new ArrayList<>());
        billing.getFullUnlockLiveData().observeForever(seen::add);
        idleUntil(seen, 1);
        assertEquals(Collections.singletonList(null), seen);            // no store here: nothing unlocked
        assertNull(billing.getInappSkuDetailsListLiveData().getValue());  // and no products offered

        EntitlementsDao dao = LocalBillingDb.Companion.getInstance(app).entitlementsDao();
        try {
            // Recording a full unlock should give the observer a second value, entitled.
            offMain(() -> dao.insert(new FullUnlock(true)));
            idleUntil(seen, 2);
            assertEquals(2, seen.size());
            assertTrue(seen.get(1).getEntitled());
        } finally {
            offMain(() -> dao.delete(new FullUnlock(true)));
            idleUntil(seen, 3);                     // the shared live value is locked again
            billing.endDataSourceConnections();
        }
    }
}
