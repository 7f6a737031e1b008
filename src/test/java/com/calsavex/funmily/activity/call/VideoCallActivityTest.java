/*
 * Drives the video call flow end to end: setUp signs in, waits for the meeting login and opens the
 * call screen from the video tab's button, and each test then opens a room screen from the intent
 * the call screen starts. meeting() waits until that room is really in a call, and leave() goes
 * back through the confirm dialog to the call screen. Every activity is built through open(), so
 * tearDown can wind all of them down and then clear the signed-in user and stop the world. Tests
 * cover server-made rooms, the tiles for other members and joining a room found by id.
 */
package com.calsavex.funmily.activity.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsavex.funmily.Fragment.LocalVideoFragment;
import com.calsavex.funmily.JobWorld;
import com.calsavex.funmily.Looping;
import com.calsavex.funmily.R;
import com.calsavex.funmily.activity.InputTextActivity;
import com.calsavex.funmily.application.MApplication;
import com.calsavex.funmily.common.Constants;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.avchat.AVChatManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Video call: a room the server creates, or one searched by id, then the meeting screen and back. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {

	private JobWorld world;
	private VideoCallActivity call;
	/**
	 * Every activity built through open is listed here in opening order, so tearDown can pause,
	 * stop and destroy each one.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	/**
	 * setup runs the activity up to resumed, and the controller is recorded before the instance is
	 * handed back.
	 */
	private <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		opened.add(controller);
		return controller.get();
	}

	@Before
	public void setUp() throws Exception {
		world = JobWorld.start();
		world.signIn("13800000001", "secret");
		MApplication.getInstance().mettingCallLogin();
		// The meeting login finishes on its own time, so the test waits up to five seconds for the
		// client to report LOGINED before any room is asked for.
		assertTrue(Looping.until(() -> NIMClient.getStatus() == StatusCode.LOGINED, 5000));
		// the way in: the video tab's "video call" button
		Activity host = open(Activity.class, null);
		// commitNow attaches the fragment at once, so its button can be found and clicked on the
		// next line.
		host.getFragmentManager().beginTransaction().add(android.R.id.content, new LocalVideoFragment()).commitNow();
		host.findViewById(R.id.tv_title_video_call).performClick();
		// The call screen is built from the intent the fragment's click started, so it gets the
		// same extras the app passes.
		call = open(VideoCallActivity.class, shadowOf(host).getNextStartedActivity());
		// Clicks come only after its opening animation has ended.
		assertTrue(Looping.until(() -> call.hasFinishAnimation(), 2000));
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : opened) {
			controller.pause().stop().destroy();
		}
		// The signed-in user is held statically in Constants, so clearing it keeps one test's user
		// from reaching the next.
		Constants.setUser(null);
		world.stop();
	}

	/** The room screen the call screen started, run until it is in the call: own video shown, timer going. */
	private MettingCallActivity meeting() throws Exception {
		// A one-element array lets the lambda store the intent it polls for, because a lambda may
		// only read effectively final locals.
		Intent[] next = new Intent[1];
		assertTrue(Looping.until(() -> (next[0] = shadowOf(call).getNextStartedActivity()) != null, 5000));
		MettingCallActivity m = open(MettingCallActivity.class, next[0]);
		TextView time = m.findViewById(R.id.tv_time);
		FrameLayout videos = m.findViewById(R.id.layout_parent);
		// In the call means the own video's SurfaceView is the main frame's first child and the
		// timer has moved off 00:00.
		assertTrue(Looping.until(() -> videos.getChildAt(0) instanceof SurfaceView && !"00:00".equals(time.getText().toString()), 5000));
		// The prefix 00:0 accepts 00:01 to 00:09, so the timer must have started within the last
		// ten seconds.
		assertTrue(time.getText().toString().startsWith("00:0"));
		return m;
	}

	private String roomId(MettingCallActivity m) {
		return ((TextView) m.findViewById(R.id.tv_roomId)).getText().toString();
	}

	private void leave(MettingCallActivity m) throws Exception {
		// Back raises a confirm dialog instead of leaving, and its positive button is what ends
		// the room.
		m.onBackPressed();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Looping.until(() -> m.isFinishing(), 2000));
		// Only the room screen finishes, and the call screen stays open so the next room can be
		// made or searched from it.
		assertFalse(call.isFinishing());
	}

	@Test
	public void createsRoomsOnTheServer() throws Exception {
		call.findViewById(R.id.txt_create_room).performClick();
		MettingCallActivity first = meeting();
		// another member: a small tile; tapped, it takes the main view; gone, own video takes it back
		FrameLayout videos = first.findViewById(R.id.layout_parent);
		LinearLayout tiles = first.findViewById(R.id.layout_top_three);
		AVChatManager.getInstance().remoteUser("p2", true);
		assertTrue(Looping.until(() -> tiles.getChildCount() == 1, 2000));
		tiles.getChildAt(0).performClick();
		// The main view's child is tagged with the uid whose video it shows, so the tag proves the
		// tapped tile was swapped in.
		assertEquals("p2", videos.getChildAt(0).getTag());
		AVChatManager.getInstance().remoteUser("p2", false);
		assertTrue(Looping.until(() -> tiles.getChildCount() == 0, 2000));
		// Once the shown member leaves, the main view falls back to the signed-in user's own uid.
		assertEquals(Constants.getUser().uid, videos.getChildAt(0).getTag());
		leave(first);
		call.findViewById(R.id.txt_create_room).performClick();
		MettingCallActivity second = meeting();
		// Each create asks the server for a fresh room, so two in a row must give different ids.
		assertNotEquals(roomId(first), roomId(second));
		leave(second);
	}

	@Test
	public void aMemberOverTheLimitIsLeftOutAndTheMeetingGoesOn() throws Exception {
		call.findViewById(R.id.txt_create_room).performClick();
		MettingCallActivity m = meeting();
		LinearLayout tiles = m.findViewById(R.id.layout_top_three);
		for (String member : new String[] {"p2", "p3", "p4", "p5"}) {
			AVChatManager.getInstance().remoteUser(member, true);
		}
		// This wait is meant to run out, so its result is ignored; it gives the room two seconds
		// to finish if the extra member had ended it.
		Looping.until(() -> m.isFinishing(), 2000);
		assertFalse(m.isFinishing());
		// Four members joined but only three tiles exist, so the one past the limit gets no tile.
		assertEquals(3, tiles.getChildCount());
		leave(m);
	}

	private InputTextActivity search(String id) throws Exception {
		call.findViewById(R.id.txt_search_room).performClick();
		// The search screen was started for a result, and its request intent is kept so the answer
		// can be delivered back under the same request.
		Intent input = shadowOf(call).getNextStartedActivityForResult().intent;
		InputTextActivity search = open(InputTextActivity.class, input);
		assertTrue(Looping.until(() -> search.hasFinishAnimation(), 2000));
		((EditText) search.findViewById(android.R.id.edit)).setText(id);
		search.findViewById(R.id.btn_title_right).performClick();
		// A refused id keeps the search screen open, so this wait may run out and is not asserted.
		Looping.until(() -> search.isFinishing(), 2000);
		if (search.isFinishing()) {
			// Only a finished search hands its result to the call screen, which is what makes the
			// call screen open the room.
			shadowOf(call).receiveResult(input, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		}
		return search;
	}

	@Test
	public void searchesRoomById() throws Exception {
		call.findViewById(R.id.txt_create_room).performClick();
		MettingCallActivity created = meeting();
		// A room is made and left first, so a real id exists to search for.
		leave(created);

		// An unknown id leaves the search screen open, and a toast says the room does not exist.
		assertFalse(search("999999").isFinishing());
		assertEquals("该聊天室不存在", ShadowToast.getTextOfLatestToast());

		assertTrue(search(roomId(created)).isFinishing());
		MettingCallActivity joined = meeting();
		assertEquals(roomId(created), roomId(joined));
		leave(joined);
	}
}
