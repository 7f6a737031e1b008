/*
 * Checks the refreshing expandable list against a two-group adapter whose children come from the
 * group text. groupsAAndB builds an attached list with groups A and B and idles the main looper so
 * the rows exist. The tests then click a group, build the list from attributes, or select a child,
 * and read back the visible text rows.
 */
package com.obtazo.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obtazo.library.abs.AbsExpandableListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReFreshExpandableListViewTest {

	static class GroupAdapter extends AbsExpandableListAdapter<String, String> {
		@Override
		public List<String> getChildList(String item) {
			// Children are derived from the group's text, so group B has B-1 and B-2.
			return Arrays.asList(item + "-1", item + "-2");
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			return row(parent, getGroup(groupPosition));
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			return row(parent, getChild(groupPosition, childPosition));
		}

		private static View row(ViewGroup parent, String text) {
			TextView view = new TextView(parent.getContext());
			view.setText(text);
			view.setHeight(40);
			return view;
		}
	}

	private static List<String> shownRows(ViewGroup list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only TextView children are kept, so any other views among the list's children are
			// skipped.
			if (list.getChildAt(i) instanceof TextView) {
				rows.add(((TextView) list.getChildAt(i)).getText().toString());
			}
		}
		return rows;
	}

	private static ReFreshExpandableListView groupsAAndB() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ReFreshExpandableListView list = new ReFreshExpandableListView(activity);
		// Setting the list as content attaches it, so it gets laid out. The looper is idled after
		// setList so that posted work runs.
		activity.setContentView(list);
		GroupAdapter adapter = new GroupAdapter();
		list.setAdapter(adapter);
		adapter.setList(new ArrayList<>(Arrays.asList("A", "B")));
		ShadowLooper.idleMainLooper();
		return list;
	}

	@Test
	public void clickOnGroupExpandsIt() {
		ReFreshExpandableListView list = groupsAAndB();
		assertEquals(Arrays.asList("A", "B"), shownRows(list));

		// Group 1's flat position is looked up rather than assumed. Subtracting the first visible
		// position turns it into an index among the children.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1));
		View group = list.getChildAt(flat - list.getFirstVisiblePosition());
		assertTrue(list.performItemClick(group, flat, list.getItemIdAtPosition(flat)));
		ShadowLooper.idleMainLooper();
		assertTrue(list.isGroupExpanded(1));
		assertFalse(list.isGroupExpanded(0));
		assertEquals(Arrays.asList("A", "B", "B-1", "B-2"), shownRows(list));
	}

	@Test
	public void dividerFromALayout() {
		// The two-argument constructor must read android:dividerHeight, given here as 3px.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.dividerHeight, "3px").build();
		ReFreshExpandableListView list = new ReFreshExpandableListView(Robolectric.setupActivity(Activity.class), attrs);
		assertEquals(3, list.getDividerHeight());
	}

	@Test
	public void childOfACollapsedGroupIsSelectedOnlyByExpandingIt() {
		ReFreshExpandableListView list = groupsAAndB();
		// With expand false, a child of a collapsed group cannot be selected and the group stays
		// shut. With true, the group opens and the call succeeds.
		assertFalse(list.setSelectedChild(1, 1, false));
		assertFalse(list.isGroupExpanded(1));
		assertTrue(list.setSelectedChild(1, 1, true));
		assertTrue(list.isGroupExpanded(1));
	}
}
