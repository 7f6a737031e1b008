/*
 * Checks the paging a list task does on the list it is given, against a server category that holds
 * seven songs. With a page size of 3, the first load gives 3 rows and load-more gives 6 and then
 * 7. That short last page turns off has-more, and a header refresh starts again from offset 0 and
 * leaves 3 rows.
 */
package com.calsavex.funmily.abs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calsavex.funmily.Looping;
import com.calsavex.funmily.adapter.MainListOrderSongAdaper;
import com.calsavex.funmily.common.Constants;
import com.calsavex.funmily.task.songHandler.GetSongsByCategoryTask;
import com.obtazo.library.widget.ReFreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.ServerStandIn;

/** Paging on the list the task is given: first page, load-more pages, a short page ends it, a pull reloads. */
@RunWith(RobolectricTestRunner.class)
public class LoadMoreRefreshTaskTest {

	@Test
	public void pagesUntilAShortPage() throws Exception {
		ServerStandIn server = ServerStandIn.start();
		try {
			// Static address the song tasks read when they send, so it is set before the task
			// starts.
			Constants.songsDomainUrl = server.baseUrl();
			final ReFreshListView list = new ReFreshListView(RuntimeEnvironment.getApplication());
			final MainListOrderSongAdaper adapter = new MainListOrderSongAdaper();
			list.setAdapter(adapter);
			GetSongsByCategoryTask task = new GetSongsByCategoryTask(list, new GetSongsByCategoryTask.GetSongsByCategoryRequest("c4", 0, 3));
			task.start();
			assertTrue(Looping.until(() -> adapter.getSize() == 3, 10000));
			assertTrue(list.isHasMore());

			task.onLoadMore(list);
			assertTrue(Looping.until(() -> adapter.getSize() == 6, 10000));
			task.onLoadMore(list);
			assertTrue(Looping.until(() -> adapter.getSize() == 7, 10000));
			assertFalse(list.isHasMore());

			task.onHeaderRefresh(list);
			assertTrue(Looping.until(() -> adapter.getSize() == 3, 10000));
			// The task keeps one request object for every page, so the refresh has put its start
			// back to 0.
			assertEquals(0, task.request.start);
		} finally {
			server.stop();
		}
	}
}
