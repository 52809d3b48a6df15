/*
 * Checks the device list kept by DatabaseManager: which entries Add accepts, that SaveData and
 * LoadData round-trip them through a JSON file, and that a load falls back to a backup copy when
 * the file is empty or gone. Each test first empties the list by calling Remove(0) until DataCount
 * is zero, because other tests in the run also fill it.
 */
package com.torsavio.partial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.test.core.app.ApplicationProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device list's storage: DataManager's rules and DatabaseManager's JSON file. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * The password is "pass" plus the channel, so a loaded entry's password shows which record it
     * came from; the other fields are fixed and not under test.
     */
    private static DeviceInfo device(String uid, String name, int channel) {
        return new DeviceInfo(0, "", name, uid, "admin", "pass" + channel, "", 0, channel, null);
    }

    @Test
    public void savedDevicesLoadBackAndDuplicatesOrEmptyItemsAreRefused() {
        File file = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "devices.json");
        while (DatabaseManager.DataCount() > 0) DatabaseManager.Remove(0);

        assertTrue(DatabaseManager.Add(device("AAAAAAAAAAAAAAAAAAA1", "Door", 0)));
        // The same UID on another channel is accepted as a separate entry; only a repeated pair of
        // UID and channel is refused.
        assertTrue(DatabaseManager.Add(device("AAAAAAAAAAAAAAAAAAA1", "Door ch2", 1)));
        assertTrue(DatabaseManager.Add(device("BBBBBBBBBBBBBBBBBBB2", "Garden", 0)));
        assertFalse("same UID and channel", DatabaseManager.Add(device("AAAAAAAAAAAAAAAAAAA1", "Again", 0)));
        assertFalse("no UID", DatabaseManager.Add(device("", "Empty", 0)));
        assertFalse(DatabaseManager.Add(null));
        assertTrue(DatabaseManager.SaveData(file.getPath()));

        while (DatabaseManager.DataCount() > 0) DatabaseManager.Remove(0);
        // Loads into the emptied list, so the three entries counted next can only come from the
        // file.
        assertTrue(DatabaseManager.LoadData(file.getPath()));

        assertEquals(3, DatabaseManager.DataCount());
        DeviceInfo garden = DatabaseManager.Get("BBBBBBBBBBBBBBBBBBB2", 0);
        assertEquals("Garden", garden.NickName);
        assertEquals("pass0", garden.View_Password);
        assertEquals("Door ch2", DatabaseManager.Get("AAAAAAAAAAAAAAAAAAA1", 1).NickName);
        // A JSON object produced by ToJSONObject loads into a fresh DeviceInfo, and the load
        // returns true.
        assertTrue("a good load reports success", new DeviceInfo().LoadFromJSONObject(garden.ToJSONObject()));
    }

    @Test
    public void anEmptyOrMissingDataFileLoadsTheBackupCopy() throws Exception {
        File file = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "backed.json");
        while (DatabaseManager.DataCount() > 0) DatabaseManager.Remove(0);
        assertTrue(DatabaseManager.Add(device("CCCCCCCCCCCCCCCCCCC3", "Yard", 0)));
        assertTrue(DatabaseManager.SaveData(file.getPath()));

        // Truncates the data file to zero bytes; the test expects LoadData to recover the entry
        // from the backup copy anyway.
        new FileOutputStream(file).close();
        assertTrue(DatabaseManager.LoadData(file.getPath()));
        assertEquals("Yard", DatabaseManager.Get("CCCCCCCCCCCCCCCCCCC3", 0).NickName);
        // The file is then deleted outright, and the load must still yield exactly the one entry.
        assertTrue(file.delete());
        assertTrue(DatabaseManager.LoadData(file.getPath()));
        assertEquals(1, DatabaseManager.DataCount());
    }
}
