/*
 * Runs a save, query, update and delete round trip on the DownloadInfo table, first through
 * DownloadInfoDbHelper and then through AbsDbHelper's static helpers. AbsApplication.initDB must
 * prepare the database first. Records are found by url, and query takes a column map whose value
 * is one value or an array of alternatives.
 */
package com.obtazo.library.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obtazo.library.dbhelper.DownloadInfoDbHelper;
import com.obtazo.library.model.DownloadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** The library's own table (DownloadInfo) through AbsDbHelper: save, query, update, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AbsApplication.class)
public class AbsDbHelperTest {

	@Test
	public void roundTrip() {
		AbsApplication.getInstance().initDB();
		DownloadInfoDbHelper db = new DownloadInfoDbHelper();
		// The apostrophe in the url checks that saving and queryOne handle a quote inside the key.
		DownloadInfo a = new DownloadInfo("http://h/a'b.png", "/x/a.png");
		a.totalSize = 10;
		assertTrue(db.save(a, true) != -1);
		DownloadInfo b = new DownloadInfo("http://h/b.png", "/x/b.png");
		assertTrue(AbsDbHelper.saveOrUpdateDBModel(b, false));

		DownloadInfo read = db.queryOne("http://h/a'b.png");
		assertEquals("/x/a.png", read.filePath);
		assertEquals(10, read.totalSize);
		assertFalse(read.finished);

		read.finished = true;
		assertTrue(db.saveOrUpdate(read, false));
		Map<String, Object> where = new HashMap<>();
		where.put("finished", true);
		assertEquals(1, db.query(where).size());
		where.put("finished", new Object[]{true, false});
		// An array value matches any of its elements, so finished true or false covers both
		// records.
		assertEquals(2, db.query(where).size());

		assertTrue(AbsDbHelper.deleteDBModel(read));
		assertNull(db.queryOne(read.url));
		// After the delete, only record b is left in the table.
		assertEquals(1, db.query().size());
		db.close();
	}
}
