/*
 * Opens the app as the phone's launcher would and turns its preference screen into text rows.
 * AdjOptionsTest and BackgroundTest open the screen through open and compare rows, while the
 * launch test prints them. rows renders each list item with getView, so titles and summaries come
 * from the views a user sees, not from the preference objects.
 */
package com.solravio.adjbrightness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README): plays the phone launcher's part in Robolectric. It resolves the
 * launcher activity from the manifest through the package manager, opens it, and prints each
 * preference on the screen with its title, summary and state.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() throws Exception {
		for (String row : rows((PreferenceActivity) open())) {
			System.out.println(row);
		}
	}

	/** Opens the launcher activity of this package, as the phone's launcher does. */
	static Activity open() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup runs the activity through its creation and resume; idling then lets posted work
		// settle.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Each row of the screen: a category's title, or a preference's title, summary and state. */
	static List<String> rows(PreferenceActivity screen) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = screen.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Preference pref = (Preference) adapter.getItem(i);
			// Rendering the row gives what is shown; a summary that is hidden or missing counts as
			// none.
			View row = adapter.getView(i, null, screen.getListView());
			String title = shown(row, android.R.id.title);
			if (pref instanceof PreferenceCategory) {
				rows.add("== " + title + " ==");
				continue;
			}
			String state = "";
			// Two-state boxes show [x] or [ ], a list shows its current entry in angle brackets,
			// and other preferences show no state.
			if (pref instanceof TwoStatePreference) {
				state = ((TwoStatePreference) pref).isChecked() ? "[x] " : "[ ] ";
			} else if (pref instanceof ListPreference) {
				state = "<" + ((ListPreference) pref).getEntry() + "> ";
			}
			String summary = shown(row, android.R.id.summary);
			// The summary follows after " - " only when one is shown.
			rows.add(state + title + (summary.isEmpty() ? "" : " - " + summary));
		}
		return rows;
	}

	private static String shown(View row, int id) {
		TextView text = row.findViewById(id);
		return text == null || text.getVisibility() != View.VISIBLE ? "" : text.getText().toString();
	}
}
