/*
 * Abstract dashboard activity base adding AdapterView item-click handling; subclasses implement
 * onItemClick.
 */
package com.mivorio.dev540217.app691273;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
		implements AdapterView.OnItemClickListener {
}
