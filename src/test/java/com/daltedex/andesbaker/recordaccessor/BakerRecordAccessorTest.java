/*
 * Robolectric tests of BakerRecordAccessor on the test application's context, with each instance
 * scoped to one user id. The first test runs one transaction, then checks prefix listing, reading
 * back and separation between users. The second covers a missing path, overwriting a path, a
 * rejected transaction and deleting everything. The asserts show that list and read calls return
 * false when nothing matches.
 */
package com.daltedex.andesbaker.recordaccessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daltedex.baker.RecordItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BakerRecordAccessorTest {

    /**
     * Builds a new accessor on each call; the user id decides which records it sees.
     */
    private static BakerRecordAccessor accessor(String userId) {
        return new BakerRecordAccessor(RuntimeEnvironment.getApplication(), userId);
    }

    @Test
    public void recordsWrittenForAUserAreListedByPathAndReadBack() {
        BakerRecordAccessor store = accessor("1001");
        // users/u1.json is saved and removed by the third list within the same transaction, so
        // only the two groups/ records remain.
        assertTrue(store.executeTransaction(
                new ArrayList<>(Arrays.asList(new RecordItem("groups/g1.basic.json", "{\"name\":\"one\"}"),
                        new RecordItem("groups/g2.basic.json", "{\"name\":\"two\"}"),
                        new RecordItem("users/u1.json", "{}"))),
                new ArrayList<>(), new ArrayList<>(Arrays.asList(new RecordItem("users/u1.json", null)))));

        ArrayList<RecordItem> groups = new ArrayList<>();
        assertTrue(store.listRecords("groups/", groups));
        assertEquals(2, groups.size());
        ArrayList<RecordItem> all = new ArrayList<>();
        // An empty prefix lists every record of this user, which is why it also finds 2.
        assertTrue(store.listRecords("", all));
        assertEquals(2, all.size());

        StringBuilder content = new StringBuilder();
        assertTrue(store.readRecord("groups/g2.basic.json", content));
        assertEquals("{\"name\":\"two\"}", content.toString());

        // another user's table holds none of them
        assertFalse(accessor("1002").listRecords("groups/", new ArrayList<>()));
    }

    @Test
    public void unknownPathUpdateAndDeleteAll() {
        BakerRecordAccessor store = accessor("2001");
        StringBuilder content = new StringBuilder();
        // A miss returns false and leaves the buffer empty.
        assertFalse(store.readRecord("groups/none.basic.json", content));
        assertEquals("", content.toString());

        assertTrue(store.saveRecord(new RecordItem("groups/g1.basic.json", "old")));
        // Saving to an existing path replaces its content rather than adding a second entry, so
        // the list holds one item.
        assertTrue(store.saveRecord(new RecordItem("groups/g1.basic.json", "new")));
        ArrayList<RecordItem> list = new ArrayList<>();
        assertTrue(store.listRecords("groups/", list));
        assertEquals(1, list.size());
        assertEquals("new", list.get(0).content);

        // a record without content breaks the NOT NULL rule: the transaction reports the failure
        assertFalse(store.executeTransaction(new ArrayList<>(Arrays.asList(new RecordItem("groups/g3.basic.json", null))),
                new ArrayList<>(), new ArrayList<>()));

        // After everything is deleted, listing returns false, the same result as no match.
        assertTrue(store.deleteAllRecords());
        assertFalse(store.listRecords("", new ArrayList<>()));
    }
}
