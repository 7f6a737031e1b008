/*
 * Small helpers for the song list tests: unwrap a list's adapter, tap a button in a freshly built
 * row, wait out a screen's opening animation, and fetch the intent a screen started.
 */
package com.calsavex.funmily.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.calsavex.funmily.Looping;
import com.obtazo.library.abs.AbsAdapter;

import org.robolectric.RuntimeEnvironment;

/** Taps on the song screens' lists, and the screen they open. */
final class SongLists {

	static AbsAdapter<?> adapter(ListView list) {
		// The cast expects the list to have wrapped its adapter for headers or footers; a list
		// without that wrapper fails here with a ClassCastException.
		return (AbsAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Taps a button of one row, as the list shows it. */
	static void click(ListView list, int row, int button) {
		// A null convertView makes the adapter build a new row, so the click reaches the row's
		// listener without the row being on screen.
		adapter(list).getView(row, null, list).findViewById(button).performClick();
	}

	/** The screens open others only once their own opening animation is over. */
	static void settle() throws Exception {
		// A condition that never holds makes the wait last its whole 600 ms.
		Looping.until(() -> false, 600);
	}

	static Intent next() {
		// Started activities are only recorded, never launched; each call takes the next recorded
		// intent from the application, or null when none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
