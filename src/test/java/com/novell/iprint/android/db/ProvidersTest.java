/*
 * Runs the print server, user and job providers through the application's ContentResolver.
 * checkDirAndItem does the same insert, query, update and delete round on a table uri and one
 * row's uri, ending with the table empty, and two of the tests then add table-wide checks. The row
 * counts assume each table starts empty.
 */
package com.novell.iprint.android.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/** The content providers that the data layer reads and writes the servers, users and jobs through. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void printServersDirAndItemUris() {
        checkDirAndItem(PrintServersProvider.PRINT_SERVERS_URI, "server", "a.example:1", "b.example:2");
    }

    @Test
    public void usersDirAndItemUrisAndUpdateOfAllRows() {
        checkDirAndItem(UsersProvider.USERS_URI, "user", "alice", "bob");
        resolver.insert(UsersProvider.USERS_URI, values("user", "carol"));
        resolver.insert(UsersProvider.USERS_URI, values("user", "dave"));

        // checkDirAndItem left the table empty, so the two new rows are all there is, and an
        // update with no selection changes both, returning 2.
        assertEquals(2, resolver.update(UsersProvider.USERS_URI, values("password", null), null, null));
    }

    @Test
    public void jobsDirAndItemUrisAndRemovalOfOldJobsOnly() {
        checkDirAndItem(PrintJobProvider.JOBS_URI, "jobname", "a.pdf", "b.pdf");
        ContentValues old = values("jobname", "old.pdf");
        // One job is 40 days old and one is 1 day old; only the 1-day job may survive, so
        // removeOlderJobs's cutoff must lie between them.
        old.put("job_submitted_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40));
        resolver.insert(PrintJobProvider.JOBS_URI, old);
        ContentValues recent = values("jobname", "recent.pdf");
        recent.put("job_submitted_time", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
        resolver.insert(PrintJobProvider.JOBS_URI, recent);

        DatabaseHelper.removeOlderJobs(RuntimeEnvironment.getApplication());

        try (Cursor c = resolver.query(PrintJobProvider.JOBS_URI, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("recent.pdf", c.getString(c.getColumnIndexOrThrow("jobname")));
        }
    }

    /** Insert returns the row's uri; query, update and delete work on that row and on the table. */
    private void checkDirAndItem(Uri dir, String column, String first, String second) {
        Uri item = resolver.insert(dir, values(column, first));
        // parseId reads the trailing path segment of the returned uri, so insert must answer with
        // an item uri ending in the new row's id.
        long id = ContentUris.parseId(item);
        resolver.insert(dir, values(column, second));

        // Querying the item uri must return exactly that row, although the table now holds two.
        try (Cursor c = resolver.query(item, new String[]{"_id", column}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(id, c.getLong(0));
            assertEquals(first, c.getString(1));
        }
        // The update through the item uri changes only that row, and the selection query on the
        // table finds exactly one changed value.
        assertEquals(1, resolver.update(item, values(column, "changed"), null, null));
        try (Cursor c = resolver.query(dir, new String[]{column}, column + "=?", new String[]{"changed"}, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(1, resolver.delete(item, null, null));
        // After the item is deleted, only the second inserted row remains.
        try (Cursor c = resolver.query(dir, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // Deleting through the table uri with no selection removes the last row, leaving the table
        // empty for the caller.
        assertEquals(1, resolver.delete(dir, null, null));
    }

    private static ContentValues values(String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }
}
