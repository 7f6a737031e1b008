/*
 * Opens the box album screen with a signed-in user and a connected box, then works its two pages:
 * photos at page 0 and videos at page 1 of the view pager. Selecting items in the grid turns the
 * delete button on, and a confirmed delete removes the files from the box. Tapping a video starts
 * the player with that item's model. Each test builds its own world and stops it afterwards.
 */
package com.calsavex.funmily.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.util.BoxAlbumPlayerActivity;
import com.calsavex.funmily.model.box_album.BoxAlbumPhotoModel;
import com.obtazo.library.widget.FixSpeedViewPager;
import com.obtazo.library.widget.ReFreshGridView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The box album host: photos and videos pages, select mode with the screen's own control bar. */
@RunWith(RobolectricTestRunner.class)
public class BoxAlbumActivityTest {

	private JobWorld world;
	private BoxAlbumActivity activity;

	@Before
	public void setUp() throws Exception {
		// Set before the screen is built, so the screen sees mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		world = JobWorld.start();
		world.signIn("13800000014", "123456");
		world.connectBox();
		// nothing in the app starts it: opened by its intent
		activity = Robolectric.buildActivity(BoxAlbumActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), BoxAlbumActivity.class)).setup().get();
		// its opening animation ends before it starts another screen
		Looping.until(() -> false, 600);
	}

	@After
	public void tearDown() {
		world.stop();
	}

	/**
	 * Reaches the page's fragment through the pager's adapter, then the grid inside its refresh
	 * wrapper, and waits up to five seconds for items; the fragment must already have created its
	 * view.
	 */
	private GridView grid(int page) throws Exception {
		FixSpeedViewPager pager = (FixSpeedViewPager) activity.findViewById(R.id.vp);
		View view = ((android.support.v13.app.FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView();
		GridView grid = ((ReFreshGridView) view.findViewById(R.id.gv)).getGridView();
		assertTrue(Looping.until(() -> grid.getCount() > 0, 5000));
		return grid;
	}

	@Test
	public void deleteNeedsASelectionThenRemovesFromTheBox() throws Exception {
		GridView grid = grid(0);
		View delete = activity.findViewById(R.id.ib_delete);
		activity.findViewById(R.id.tv_select).performClick();
		assertEquals("选择照片", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
		// nothing selected: the code keeps delete off
		assertFalse(delete.isEnabled());
		// Tapping toggles: 0 and 1 are picked, tapping 1 again drops it, and 2 is added, so
		// positions 0 and 2 are selected when delete is pressed, which matches the count 2 in the
		// confirm text.
		grid.performItemClick(null, 0, 0);
		grid.performItemClick(null, 1, 1);
		assertTrue(delete.isEnabled());
		grid.performItemClick(null, 1, 1);
		grid.performItemClick(null, 2, 2);
		delete.performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("是否删除2个视频?删除后不可恢复", ((TextView) confirm.findViewById(R.id.tv_dialog_msg)).getText().toString());
		// btn_left is the confirming button of this dialog.
		confirm.findViewById(R.id.btn_left).performClick();
		// Three of the box's files are left, and the photos grid is down to one item.
		assertTrue(Looping.until(() -> world.box.mediaFiles().size() == 3, 5000));
		assertEquals(Arrays.asList("m1.png", "m3.mp4", "m4.mp4"), world.box.mediaFiles());
		assertEquals(1, grid.getCount());
	}

	@Test
	public void aVideoOpensInThePlayer() throws Exception {
		activity.findViewById(R.id.rb_videos).performClick();
		GridView grid = grid(1);
		assertEquals(2, grid.getCount());
		// Position 1 on the videos page, with its child view passed in; the started intent carries
		// that item's model, whose title is m4.mp4.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BoxAlbumPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals("m4.mp4", ((BoxAlbumPhotoModel) play.getParcelableExtra(BoxAlbumPlayerActivity.PARAM_MODEL)).getTitle());
	}
}
