/*
 * Runs the main screen's search under Robolectric and checks both the result rows and the profile
 * a tapped row opens. search taps the menu action, types into the dialog's edit field and
 * confirms, then waits on the title and the feed's row count. pick taps a row and waits for the
 * opened ProfileFragment to settle. Each test first registers Ada Skinner, so a person matches the
 * terms.
 */
package com.alderia.android;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends JobTestBase {

	/**
	 * Depth-first walk in child order: returns the view itself if it is an EditText, else the
	 * first one found under it, else null; a view that is not a group just skips the loop.
	 */
	private static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	/**
	 * Unwraps the list's HeaderViewListAdapter so counts and positions cover result rows only, not
	 * header views.
	 */
	private static ListAdapter results(MainActivity main) {
		ListView lv = ((PullToRefreshListView) main.findViewById(R.id.feed)).getRefreshableView();
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** Searches from the main screen's menu and returns the result rows once count of them are loaded. */
	private List<View> search(MainActivity main, String term, int count) throws Exception {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search).setTitle("Search"));
		AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
		editText(box.getWindow().getDecorView()).setText(term);
		box.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Checking the title as well as the count keeps a later search from passing on the
		// previous results; the second test runs four searches that each expect one row.
		waitFor(() -> main.getTitle().toString().equals(term) && results(main).getCount() == count);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < count; i++)
			rows.add(results(main).getView(i, null, null));
		return rows;
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.name)).getText().toString();
	}

	/** Taps a result row; returns the title of the profile it opens once that and its posts have loaded. */
	private String pick(MainActivity main, View row) throws Exception {
		String term = main.getTitle().toString();
		row.findViewById(R.id.info_box).performClick();
		// The title must leave both the loading text and the term captured before the tap, so what
		// is read is the opened profile's own title.
		waitFor(() -> !main.getTitle().toString().equals(main.getString(R.string.loading_text)) && !main.getTitle().toString().equals(term));
		ProfileFragment picked = (ProfileFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		waitFor(() -> !picked.isLoading);
		return main.getTitle().toString();
	}

	@Test
	public void searchShowsAllKindsAndOpensThePick() throws Exception {
		register("Ada", "Skinner");
		MainActivity main = main(register("Ann", "Lee"));
		List<View> rows = search(main, "skin", 5);
		String[] names = { "Ada Skinner", "Nordlys Skin", "Nordlys Skin Gel Cleanser", "Nordlys Skin Daily Sunscreen SPF50", "skincare" };
		for (int i = 0; i < 5; i++)
			assertEquals(names[i], name(rows.get(i)));
		assertEquals("Nordlys Skin", pick(main, rows.get(1)));
	}

	@Test
	public void eachKindOpensItsProfileAndNoMatchShowsTheEmptyRow() throws Exception {
		register("Ada", "Skinner");
		MainActivity main = main(register("Ann", "Lee"));
		assertEquals("Ada Skinner", pick(main, search(main, "skinner", 1).get(0)));
		assertEquals("Velvet Moss Brow Pencil", pick(main, search(main, "brow", 1).get(0)));
		assertEquals("#skincare", pick(main, search(main, "skincare", 1).get(0)));
		// A term with no match still yields one row, whose empty view is shown.
		assertEquals(View.VISIBLE, search(main, "zzqx", 1).get(0).findViewById(R.id.empty).getVisibility());
	}
}
