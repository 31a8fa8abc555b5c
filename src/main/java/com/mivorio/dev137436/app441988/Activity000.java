/*
 * Shows the app's sections as a plain text list and opens the tapped one. The list comes from the
 * R.array.activity_000_titles string array, and onItemClick maps each position to an action. The
 * first two positions start activities of this package. The next three call runIntent on a fresh
 * object, with this activity passed in.
 */
package com.mivorio.dev137436.app441988;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the app's sections, in the order of R.array.activity_000_titles, and
 * opens the one tapped.
 */
public class Activity000 extends ActionBarListDashboardActivity
{
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.activity_000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.activity_000_titles)));
		// The activity is its own click listener, so list taps arrive at onItemClick below.
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Positions follow the array's order, so reordering the array means reordering these
		// cases; taps beyond position 4 do nothing.
		switch (position)
		{
			case 0:
				startActivity(new Intent(this, Radio86949.class));
				break;
			case 1:
				startActivity(new Intent(this, YouTube24601.class));
				break;
			case 2:
				new Market55319().runIntent(this);
				break;
			case 3:
				new Market64694().runIntent(this);
				break;
			case 4:
				new Market64695().runIntent(this);
				break;
			default:
				break;
		}
	}
}
