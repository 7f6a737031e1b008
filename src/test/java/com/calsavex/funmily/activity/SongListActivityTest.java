/*
 * Checks the song lists a user reaches from the category and singer screens. Screens are not
 * started by Robolectric: each screen's started intent is fetched with SongLists.next and built by
 * hand, which is how the test moves from one screen to the next. Before each tap that should open
 * a screen, SongLists.settle waits out the opening animation. The category path ends by ordering a
 * song to the connected box. The singer path checks the letter index, opens a singer, and finds
 * that singer among the recently viewed ones after a pause and resume.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.view.FlowLayout;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.widget.FastScrollIndexView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Songs by category and by singer (A-Z, recently viewed singers), ordered to the box. */
@RunWith(RobolectricTestRunner.class)
public class SongListActivityTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void tearDown() {
		world.stop();
	}

	@Test
	public void categorySongIsOrdered() throws Exception {
		world.signIn("13800000012", "secret");
		world.connectBox();
		// The type extra picks which kind of class list the screen loads.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), SongClassifyListActivity.class)
				.putExtra("type", SongClassifyListActivity.SongClassType.classtype);
		SongClassifyListActivity classify = Robolectric.buildActivity(SongClassifyListActivity.class, i).setup().get();
		ListView categories = (ListView) classify.findViewById(R.id.list_view);
		// The screen's categories come from the server; four must arrive before one is tapped.
		assertTrue(Looping.until(() -> SongLists.adapter(categories).getCount() == 4, 10000));
		SongLists.settle();
		// Item positions count the list's header views, so with one header the second category is
		// at position 2.
		categories.performItemClick(null, categories.getHeaderViewsCount() + 1, 0); // 流行

		SongListActivity songs = Robolectric.buildActivity(SongListActivity.class, SongLists.next()).setup().get();
		assertEquals("流行", ((TextView) songs.findViewById(R.id.txtTitle)).getText().toString());
		ListView list = (ListView) songs.findViewById(R.id.list);
		AbsAdapter<?> adapter = SongLists.adapter(list);
		// The chosen category must list 11 songs before row 0 is ordered.
		assertTrue(Looping.until(() -> adapter.getCount() == 11, 10000));
		SongLists.click(list, 0, R.id.tv_order);
		assertTrue(Looping.until(() -> world.box.queue().contains("早安小城"), 10000));
	}

	@Test
	public void singersByLetterAndRecentlyViewed() throws Exception {
		world.signIn("13800000013", "secret");
		SingerClassfiyActivity classify = Robolectric.setupActivity(SingerClassfiyActivity.class);
		ExpandableListView groups = (ExpandableListView) classify.findViewById(R.id.list_expandable);
		assertTrue(Looping.until(() -> groups.getExpandableListAdapter().getGroupCount() > 0, 10000));
		SongLists.settle();
		// The screen's own child handler is called directly with group 0, child 0, which is
		// quicker than finding the row's view.
		classify.onChildClick(groups, null, 0, 0, 0); // 华语男歌手

		ActivityController<SingerListActivity> controller = Robolectric.buildActivity(SingerListActivity.class, SongLists.next()).setup();
		SingerListActivity singers = controller.get();
		FastScrollIndexView index = (FastScrollIndexView) singers.findViewById(R.id.indexView);
		// Polling waits for the server's singers to fill the index; C must be the first letter and
		// D must be present.
		assertTrue(Looping.until(() -> index.getIndexes().contains("D"), 10000));
		assertEquals("C", index.getIndexes().get(0));
		ExpandableListView list = (ExpandableListView) singers.findViewById(android.R.id.list);
		SongLists.settle();
		// Group 1, child 0 is the first singer under the second letter; its name must come through
		// as the next screen's title.
		singers.onChildClick(list, null, 1, 0, 0); // 邓小川
		Intent songs = SongLists.next();
		assertEquals("邓小川", songs.getStringExtra("title"));

		// Pausing and resuming makes the screen rebuild its recently viewed row, which must now
		// start with the singer just opened.
		controller.pause().resume();
		FlowLayout recent = (FlowLayout) singers.findViewById(R.id.flow_layout);
		assertEquals("邓小川", ((TextView) recent.getChildAt(0)).getText().toString());
		SongLists.settle();
		recent.getChildAt(0).performClick();
		SongListActivity bySinger = Robolectric.buildActivity(SongListActivity.class, SongLists.next()).setup().get();
		AbsAdapter<?> adapter = SongLists.adapter((ListView) bySinger.findViewById(R.id.list));
		// The recent singer's chip opens a song list of that singer, which must hold 3 songs.
		assertTrue(Looping.until(() -> adapter.getCount() == 3, 10000));
	}
}
