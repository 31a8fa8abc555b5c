/*
 * Checks that without an active network Radio86949 builds its list from the resource arrays. The
 * list must have one row per entry in R.array.Radio86949_track_titles, each row's title view must
 * show that title in order, and the options menu must have no refresh item.
 */
package com.mivorio.dev137436.app441988;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioListTest
{
	@Test
	public void withoutNetworkTheListIsBuiltFromTheArrays()
	{
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Device device = new Device();

		Radio86949 activity = Robolectric.buildActivity(Radio86949.class).setup().get();
		device.idle();

		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		String[] titles = context.getResources().getStringArray(R.array.Radio86949_track_titles);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		// Rows exist as children only after measure and layout, here in a 1080 by 1920 frame.
		// Every title's row must fit in it for getChildAt(i) to find it.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		for (int i = 0; i < titles.length; ++i)
			assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
		assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
	}
}
