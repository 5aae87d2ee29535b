package com.cytetra.poseidon;

import android.app.ActionBar;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the previous-forecasts page and fills the action bar's list with its forecast times.
 * Each table row of the page becomes one entry, its cells joined by spaces: the valid date
 * (dd/mm/yyyy), the day, the local hour (HH:MM) and the run's day-month (dd-mm).
 */
public class RefreshData extends AsyncTask<String, Void, List<String>> {

	private final Context context;

	public RefreshData(Context context) {
		this.context = context;
	}

	@Override
	protected List<String> doInBackground(String... urls) {
		try {
			globals.document = Jsoup.connect(urls[0]).get();
		} catch (IOException e) {
			return null;
		}
		List<String> entries = new ArrayList<String>();
		for (Element row : globals.document.select("tr")) {
			Elements cells = row.select("td");
			if (!cells.isEmpty()) {
				entries.add(cells.text());
			}
		}
		return entries;
	}

	@Override
	protected void onPostExecute(List<String> entries) {
		if (entries == null || entries.isEmpty()) {
			Toast.makeText(context, context.getString(R.string.Error),
					Toast.LENGTH_LONG).show();
			globals.exit = true;
			return;
		}
		// The list keeps the selected time when it is loaded again.
		poseidon.spinDate_enable = false;
		poseidon.dateAdapter.clear();
		poseidon.dateAdapter.addAll(entries);
		poseidon.sel_spinDate = poseidon.dateAdapter.getItem(
				poseidon.sel_date < entries.size() ? poseidon.sel_date : 0).toString();
		poseidon.spinDate_enable = true;
		// Only a list can select; while the intro or the drawer shows, the list selects a time
		// itself once it shows again.
		if (poseidon.actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
			poseidon.actionBar.setSelectedNavigationItem(
					poseidon.dateAdapter.getPosition(poseidon.sel_spinDate));
		}
	}
}
