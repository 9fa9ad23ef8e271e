package biz.syleria.stacknox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.syleria.stacknox.database.DataHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    @Test
    public void decryptGivesValueBackWithItsKeyOnly() {
        String encrypted = Utility.encrypt("value", "key");
        assertEquals(encrypted, Utility.encrypt("value", "key"));
        assertNotEquals(encrypted, Utility.encrypt("value", "other"));
        assertEquals("value", Utility.decrypt(encrypted, "key"));
        assertNotEquals("value", Utility.decrypt(encrypted, "other"));
    }

    @Test
    public void importRefusesTextThatIsNoExport() {
        DataHandler database = new DataHandler(RuntimeEnvironment.getApplication());
        database.open();
        String credential = Utility.encrypt("pw", "pw");
        assertEquals(0, Utility.setImportData(credential + "\nnot a record", "pw", database));
        assertEquals(0, Utility.setImportData(credential + "\n7\tvalue\ttag", "pw", database));
        assertTrue(database.getAllRecords().isEmpty());
        database.close();
    }
}
