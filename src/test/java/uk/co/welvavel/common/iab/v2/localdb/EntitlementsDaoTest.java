/*
 * Round-trips the three entitlement kinds through an in-memory LocalBillingDb: insert, insert
 * again to replace, update and delete. Each LiveData query is read back through an observer that
 * is added and removed again. An empty table reads as null.
 */
package uk.co.welvavel.common.iab.v2.localdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.room.Room;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EntitlementsDaoTest {
    private LocalBillingDb db;
    private EntitlementsDao dao;

    @Before
    public void openDb() {
        // Main-thread queries are allowed, and the query executor runs each task at once on the
        // calling thread, so every write has finished before the next line.
        db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), LocalBillingDb.class)
                .allowMainThreadQueries().setQueryExecutor(Runnable::run).build();
        dao = db.entitlementsDao();
    }

    @After
    public void closeDb() {
        db.close();
    }

    /**
     * Room's LiveData queries run only while observed. So a no-op observer is attached, the looper
     * runs to deliver the value, and the observer is removed before the value is read.
     */
    private static <T> T read(LiveData<T> live) {
        Observer<T> observer = value -> { };
        live.observeForever(observer);
        shadowOf(Looper.getMainLooper()).idle();
        live.removeObserver(observer);
        return live.getValue();
    }

    @Test
    public void eachEntitlementRoundTripsThroughTheDatabase() {
        assertNull(read(dao.getFullUnlock()));

        dao.insert(new FullUnlock(true), new SubUnlock(true), new GasTank(3));
        FullUnlock fullUnlock = read(dao.getFullUnlock());
        assertEquals(new FullUnlock(true), fullUnlock);
        // The row read back has id 1.
        assertEquals(1, fullUnlock.getId());
        assertEquals(new SubUnlock(true), read(dao.getSubUnlock()));
        assertEquals(new GasTank(3), read(dao.getGasTank()));

        dao.insert(new FullUnlock(false));      // replaces the one row
        dao.update(new SubUnlock(false), new GasTank(4));
        assertEquals(new FullUnlock(false), read(dao.getFullUnlock()));
        assertEquals(new SubUnlock(false), read(dao.getSubUnlock()));
        assertEquals(new GasTank(4), read(dao.getGasTank()));

        // Room deletes by primary key, so GasTank(0) removes the row that holds 4.
        dao.delete(new FullUnlock(false), new SubUnlock(false), new GasTank(0));
        assertNull(read(dao.getFullUnlock()));
        assertNull(read(dao.getSubUnlock()));
        assertNull(read(dao.getGasTank()));
    }
}
