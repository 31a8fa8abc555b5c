/*
 * Checks under Robolectric that each row of the launcher's list starts the expected screen or
 * link, that the store rows open a market link when some activity handles it and fall back to a
 * web page otherwise, that a toast appears when neither can open, and that the radio screen's home
 * and preferences items start the expected screens. launch() builds Activity000 from the package's
 * launch intent, and tapRow clicks a list row and returns whatever the shadow application recorded
 * as started, which is null when nothing started.
 */
package com.mivorio.dev137436.app441988;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	private Activity000 launch()
	{
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs create, start and resume, so the list view exists before tapRow looks it
		// up.
		return (Activity000) Robolectric.buildActivity(Activity000.class, launcher).setup().get();
	}

	private Intent tapRow(Activity000 dashboard, int position)
	{
		ListView list = (ListView) dashboard.findViewById(R.id.list);
		// No row view is passed; the position also serves as the item id.
		list.performItemClick(null, position, position);
		// Reading the next started activity takes it off the shadow's queue, so each call returns
		// only what this tap started.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void theDashboardOpensEachSectionAndTheStoreWebPages()
	{
		// Called before the dashboard is built, so the store rows take the web-page branch checked
		// below.
		new Device().installBrowser();
		Activity000 dashboard = launch();

		assertEquals(Radio86949.class.getName(), tapRow(dashboard, 0).getComponent().getClassName());
		assertEquals(YouTube24601.class.getName(), tapRow(dashboard, 1).getComponent().getClassName());
		// No store app here, so each store link falls back to its web page, by the sublink's form.
		assertEquals("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app441988", tapRow(dashboard, 2).getDataString());
		assertEquals("https://play.google.com/store/apps/dev?id=6713460981379113728", tapRow(dashboard, 3).getDataString());
		assertEquals("http://play.google.com/store/search?q=mivorio", tapRow(dashboard, 4).getDataString());
	}

	@Test
	public void aStoreAppOpensTheMarketLinkItself()
	{
		ComponentName store = new ComponentName("com.example.store", "com.example.store.Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("market");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
		// With activity checking on, starting an intent that no registered activity matches fails
		// instead of being recorded, so the market link only goes through because of the filter
		// added above.
		shadowOf(app).checkActivities(true);

		assertEquals("market://details?id=com.mivorio.dev137436.app441988", tapRow(launch(), 2).getDataString());
	}

	@Test
	public void withNeitherLinkOpenableTheUserIsTold()
	{
		// Nothing is registered here, so both the market and the web link fail to resolve under
		// activity checking.
		shadowOf(app).checkActivities(true);

		assertNull(tapRow(launch(), 4));
		assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upLeavesTheRadioForTheDashboard()
	{
		new Device();
		Activity radio = Robolectric.buildActivity(Radio86949.class).setup().get();

		shadowOf(radio).clickMenuItem(android.R.id.home);

		Intent up = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
		// The up intent must carry the clear-top bit; the check masks that single flag out of
		// whatever else is set.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(radio.isFinishing());
	}

	@Test
	public void theRadioMenuOpensThePreferences()
	{
		new Device();
		Activity radio = Robolectric.buildActivity(Radio86949.class).setup().get();

		shadowOf(radio).clickMenuItem(R.id.preferences);

		assertEquals(PodcastPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
