/*
 * Builds the start screen from the activity_000_classes array. Each class name becomes a row
 * titled by getEntryTitle, and tapping a row opens that page through openEntry.
 */
package com.mivorio.dev540217.app691273;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen, dashboard 000: one row for each page in activity_000_classes.
 */
public class Dashboard000 extends ActionBarListDashboardActivity {
	/**
	 * Kept so that a tapped row's position maps back to its class name, since rows and names share
	 * indexes.
	 */
	private String[] classNames;

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		for (int i = 0; i < classNames.length; i++) {
			titles[i] = getEntryTitle(classNames[i]);
		}
		ListView list = (ListView) findViewById(R.id.dashboard_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		openEntry(classNames[position]);
	}
}
