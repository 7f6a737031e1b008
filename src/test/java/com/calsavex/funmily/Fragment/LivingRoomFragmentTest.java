package com.calsavex.funmily.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.AbsWebActivity;
import com.calsavex.funmily.activity.MainActivity;
import com.calsavex.funmily.activity.SearchSongActivity;
import com.calsavex.funmily.activity.SongHistoryListActivity;
import com.calsavex.funmily.activity.remotecontrol.RemoteContorlHelper;
import com.calsavex.funmily.manager.NetWorkChangeManager;
import com.obtazo.library.abs.AbsAdapter;
import com.obtazo.library.widget.PointAutoFlingViewPager;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home tab: banners, the server's song buttons and recommended songs, ordering, and the entries. */
@RunWith(RobolectricTestRunner.class)
public class LivingRoomFragmentTest {

	private final JobWorld world = JobWorld.start();

	@After
	public void tearDown() {
		world.stop();
		RemoteContorlHelper.getInstance().setCurConnectedDevice(null);
	}

	@Test
	public void homeShowsTheServersSongsAndOrders() throws Exception {
		// the process-wide network watcher registers anew with this test's application, so that
		// MainActivity's finish can unregister it
		Field watcher = NetWorkChangeManager.class.getDeclaredField("mNetWorkChange");
		watcher.setAccessible(true);
		watcher.set(null, null);
		world.signIn("13800000017", "secret");
		// the box the app controls, so that boxes other test runs announce on this machine do not replace it
		RemoteContorlHelper.getInstance().setCurConnectedDevice(world.connectBox());
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.refresh_listview);
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
		AbsAdapter<?> songs = (AbsAdapter<?>) rows.getWrappedAdapter();
		View head = rows.getView(0, null, list); // the list's header with the banners and buttons
		for (int i = 1; head.findViewById(R.id.tv_song_classify) == null; i++) {
			head = rows.getView(i, null, list);
		}
		TextView classify = (TextView) head.findViewById(R.id.tv_song_classify);
		ViewPager pager = ((PointAutoFlingViewPager) head.findViewById(R.id.viewPager)).getViewPager();
		PagerAdapter banners = pager.getAdapter();
		assertTrue(Looping.until(() -> songs.getCount() == 12 && banners.getCount() > 1
				&& "歌曲分类".contentEquals(classify.getText()), 10000));

		// a banner opens its page
		((View) banners.instantiateItem(pager, 0)).performClick();
		Intent web = next();
		assertEquals(AbsWebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(world.server.baseUrl() + "h5/banner/b1", web.getStringExtra("url"));

		// a recommended song goes to the box, and the count follows
		songs.getView(1, null, list).findViewById(R.id.tv_order).performClick();
		assertTrue(Looping.until(() -> world.box.queue().contains("早安小城"), 10000));
		TextView count = (TextView) main.findViewById(R.id.tv_num);
		assertTrue(Looping.until(() -> "3".contentEquals(count.getText()), 10000));

		Looping.until(() -> false, 600);
		main.findViewById(R.id.tv_nav_input).performClick();
		assertEquals(SearchSongActivity.class.getName(), next().getComponent().getClassName());
		Looping.until(() -> false, 600);
		head.findViewById(R.id.tv_has_sing).performClick();
		Intent sung = next();
		assertEquals(SongHistoryListActivity.SongListType.hasSung, sung.getSerializableExtra("type"));
		SongHistoryListActivity history = Robolectric.buildActivity(SongHistoryListActivity.class, sung).setup().get();
		ListView sungList = (ListView) history.findViewById(R.id.list);
		assertTrue(Looping.until(() -> ((HeaderViewListAdapter) sungList.getAdapter()).getWrappedAdapter()
				.getCount() == 3, 10000)); // the box's sung songs
	}

	private static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
