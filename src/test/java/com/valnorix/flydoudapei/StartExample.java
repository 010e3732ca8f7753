/*
 * Runs the app's start path under Robolectric. It prints the list's title, then each loaded row's
 * text fields on one line, separated by spaces. The intent the launcher records is passed
 * unchanged to FlydoudapeiActivity, so the list gets the same pd, title and href extras. It starts
 * no server of its own and needs one already answering on the port that FlydoudapeiTest uses.
 */
package com.valnorix.flydoudapei;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not a test (mvn test leaves it out): Robolectric plays the host. It
 * launches the launcher activity, starts the intent that it sends, and prints what the list shows
 * once its first rows are in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	/**
	 * The printed columns, in order: year, month, day, title, label and content.
	 */
	private static final int[] FIELDS = { R.id.textview_year_fill, R.id.textview_month_fill,
			R.id.textview_day_fill, R.id.textview_title_fill, R.id.textview_view_fill,
			R.id.textview_content_fill };

	@Test
	public void start() throws InterruptedException {
		Activity launcher = Robolectric.buildActivity(indexclass.class).setup().get();
		// setup runs create, start and resume at once, which is enough for the row thread to
		// begin.
		Activity activity = Robolectric.buildActivity(FlydoudapeiActivity.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		System.out.println(((TextView) activity.findViewById(R.id.textview_index_title)).getText());
		ListView listView = (ListView) activity.findViewById(R.id.listview_main);
		// A thread fetches the first rows; the handler hands them to the list.
		FlydoudapeiTest.waitFor(() -> listView.getAdapter().getCount() > 1);
		// Stops one short of the count so the footer, which has none of these fields, is skipped.
		for (int i = 0; i < listView.getAdapter().getCount() - 1; i++) {
			View row = listView.getAdapter().getView(i, null, listView);
			StringBuilder line = new StringBuilder();
			for (int id : FIELDS) {
				line.append(((TextView) row.findViewById(id)).getText()).append(' ');
			}
			System.out.println(line);
		}
	}
}
