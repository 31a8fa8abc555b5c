/*
 * Abstract DashboardActivity base; concrete subclasses must implement onItemClick themselves.
 */
package com.mivorio.dev137436.app441988;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener
{
}
