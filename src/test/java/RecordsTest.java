/*
 * Checks what GameScreen.loadRecords and PersistentTable leave in the MIDlet's record stores,
 * after Game.start has run once for the class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Records the game keeps in the MIDlet's record stores.
 */
public class RecordsTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start();
    }

    /**
     * Returns record 1, the first id a store hands out, or null when the store is empty; because
     * the store is opened with create set to true, a missing store also reads as null.
     */
    private static byte[] record(String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        }
        finally
        {
            store.closeRecordStore();
        }
    }

    @Test
    public void loadRecordsStoresTheDefaultsOnceAndThenReadsThemBack() throws Exception
    {
        new GameScreen().loadRecords();
        assertArrayEquals(new byte[] {1, 1, 1}, record("AppData"));

        // Overwriting record 1 and loading again proves the defaults are written only into an
        // empty store, not over an existing record.
        RecordStore store = RecordStore.openRecordStore("AppData", false);
        store.setRecord(1, new byte[] {4, 5, 6}, 0, 3);
        store.closeRecordStore();
        new GameScreen().loadRecords();
        assertArrayEquals(new byte[] {4, 5, 6}, GameScreen.saveData);
        assertArrayEquals(new byte[] {4, 5, 6}, record("AppData"));
    }

    @Test
    public void aTableIsKeptWhileItsLayoutMatchesAndReplacedWhenItDiffers() throws Exception
    {
        new PersistentTable("Table", "x", 7, 2, 3, true);
        byte[] first = record("Table");
        assertEquals(2, first[0]);
        assertEquals(3, first[1]);
        assertEquals(1, first[2]);

        // Changing "x" to "y" and 7 to 8, while 2 and 3 stay the same, leaves the record
        // byte-for-byte unchanged.
        new PersistentTable("Table", "y", 8, 2, 3, true);
        assertArrayEquals(first, record("Table"));

        // Changing 2 to 3 rewrites the record, and a second identical call must keep the new
        // layout.
        new PersistentTable("Table", "y", 8, 3, 3, true);
        new PersistentTable("Table", "y", 8, 3, 3, true);
        byte[] replaced = record("Table");
        assertEquals(3, replaced[0]);
        assertEquals(3, replaced[1]);
    }
}
