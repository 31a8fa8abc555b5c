/*
 * Runs the app under Robolectric as a scripted walk. run launches the package's launcher activity,
 * then for each step of the taps property it taps, settles and prints the screen. stack holds one
 * ActivityController per open activity, newest last: launch pushes onto it or clears back to an
 * existing activity, settle follows activities the app starts and pops finished ones, and top
 * gives the activity that tap and show act on. contextMenu carries a long press's menu into the
 * next step, and lastToast keeps a toast from being printed twice.
 */
package com.mivorio.dev137436.app441988;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app the way Android does, from its launcher, on Robolectric with the Device's help,
 * then taps the visible texts named by -Dtaps, separated by "|", in turn. A tap names a text or
 * a button's description, a menu item's title, "Up", "Back", "long:" and a row's text for its
 * context menu, or "wait:" and milliseconds. After each step it prints what the screen shows and
 * writes target/screen.png. Run: mvn -q test -Dtest=RunApp -Dtaps="Radio|Mivorio Live"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The back stack, with the newest activity last. Only launch and settle change it.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private Device device;
	/**
	 * Set by a long press. The next tap other than wait, Back or Up is tried against it first and
	 * clears it whether or not it matches.
	 */
	private ContextMenu contextMenu;
	/**
	 * The toast printed last. getLatestToast keeps returning the same toast, so this lets show
	 * print each one only once.
	 */
	private Toast lastToast;

	@Test
	public void run() throws Exception
	{
		device = new Device();
		device.installBrowser();
		System.out.println("== start");
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
		show();
		// The default "" splits into a single empty string, which the loop skips, so without taps
		// only the start screen is shown.
		String taps = System.getProperty("taps", "");
		for (String tap : taps.split("\\|"))
		{
			if (tap.length() == 0)
				continue;
			System.out.println("== " + tap);
			tap(tap);
			settle();
			show();
		}
	}

	private Activity top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void launch(Intent intent) throws ClassNotFoundException
	{
		// The class is loaded by name from the intent's component, so launch handles only intents
		// that name their component.
		@SuppressWarnings("unchecked")
		Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// With FLAG_ACTIVITY_CLEAR_TOP and an instance already on the stack, everything above the
		// nearest such instance is destroyed. That instance then receives the intent through
		// newIntent and comes back, instead of a new one being created.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
		{
			for (int i = stack.size() - 1; i >= 0; --i)
			{
				if (stack.get(i).get().getClass() == activityClass)
				{
					while (stack.size() > i + 1)
						stack.remove(stack.size() - 1).pause().stop().destroy();
					stack.get(i).newIntent(intent).restart().resume();
					return;
				}
			}
		}
		// Otherwise the current top is paused and stopped, not destroyed, and the new activity is
		// set up above it.
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).pause().stop();
		stack.add(Robolectric.buildActivity(activityClass, intent).setup());
	}

	/**
	 * Runs the device until idle, following the activities that the app starts and finishes.
	 */
	private void settle() throws ClassNotFoundException
	{
		// Repeats until a pass neither launches nor pops an activity, because an activity started
		// or resumed here can start or finish another.
		for (boolean changed = true; changed; )
		{
			device.idle();
			changed = false;
			Intent started;
			while ((started = shadowOf(app).getNextStartedActivity()) != null)
			{
				// Only intents naming a component in this package are launched. Others, such as a
				// browser link, are printed and dropped.
				if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName()))
				{
					launch(started);
					changed = true;
				}
				else
				{
					System.out.println("Started outside the app: " + started + " " + started.getDataString());
				}
			}
			Activity top = top();
			// At most one finishing activity is popped per pass. The next pass checks the top that
			// was just resumed.
			if (top != null && top.isFinishing())
			{
				stack.remove(stack.size() - 1).pause().stop().destroy();
				if (!stack.isEmpty())
					stack.get(stack.size() - 1).restart().resume();
				changed = true;
			}
		}
	}

	/**
	 * Tries in order: wait, Back, Up, an item of a pending context menu, a shown view with the
	 * text, and finally an options menu item with that title. Throws if nothing matches.
	 */
	private void tap(String tap) throws Exception
	{
		Activity activity = top();
		if (tap.startsWith("wait:"))
		{
			device.advance(Long.parseLong(tap.substring(5)));
			return;
		}
		if (tap.equals("Back"))
		{
			activity.onBackPressed();
			return;
		}
		if (tap.equals("Up"))
		{
			shadowOf(activity).clickMenuItem(android.R.id.home);
			return;
		}
		if (contextMenu != null)
		{
			MenuItem item = find(contextMenu, tap);
			contextMenu = null;
			if (item != null)
			{
				activity.onContextItemSelected(item);
				return;
			}
		}
		boolean longPress = tap.startsWith("long:");
		String text = longPress ? tap.substring(5) : tap;
		Dialog dialog = ShadowDialog.getLatestDialog();
		// While a dialog is showing, only its views are searched, not the activity's.
		View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
		View view = findView(root, text, longPress);
		if (view != null)
		{
			if (longPress)
			{
				View row = view;
				// Walks up from the match to its row, the view whose parent is a list. findView
				// already required the match to lie inside a list, so the walk stops.
				while (!isList((ViewGroup) row.getParent()))
					row = (View) row.getParent();
				ContextMenuBuilder menu = new ContextMenuBuilder(activity);
				row.createContextMenu(menu);
				contextMenu = menu;
				return;
			}
			// From the match upward, the first view whose parent is an AdapterView gets an item
			// click; otherwise the first clickable view is clicked. A match with neither falls
			// through to the options menu.
			for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null)
			{
				if (v.getParent() instanceof AdapterView)
				{
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					int position = list.getPositionForView(v);
					list.performItemClick(v, position, list.getItemIdAtPosition(position));
					return;
				}
				if (v.isClickable())
				{
					v.performClick();
					return;
				}
			}
		}
		Menu options = shadowOf(activity).getOptionsMenu();
		MenuItem item = options != null ? find(options, text) : null;
		if (item == null)
			throw new IllegalArgumentException("Nothing to tap shows \"" + tap + "\"");
		activity.onOptionsItemSelected(item);
	}

	private static boolean isList(ViewGroup group)
	{
		// RecyclerView counts as a list as well as AdapterView, so long presses can reach its
		// rows.
		return group instanceof AdapterView || group instanceof android.support.v7.widget.RecyclerView;
	}

	private static boolean inList(View view)
	{
		for (View v = view; v.getParent() instanceof ViewGroup; v = (View) v.getParent())
		{
			if (isList((ViewGroup) v.getParent()))
				return true;
		}
		return false;
	}

	/**
	 * Titles must match exactly. Because of String.valueOf, an untitled item compares as "null".
	 */
	private static MenuItem find(Menu menu, String title)
	{
		for (int i = 0; i < menu.size(); ++i)
		{
			if (title.equals(String.valueOf(menu.getItem(i).getTitle())))
				return menu.getItem(i);
		}
		return null;
	}

	/**
	 * The first shown view with the text or description; a row's view for a long press.
	 */
	private static View findView(View view, String text, boolean row)
	{
		// Search is depth first in child order. A view that is not shown cuts off its whole
		// subtree.
		if (!view.isShown())
			return null;
		// A TextView matches on its text, and any view matches on its content description. For a
		// long press the match must also lie inside a list.
		if (((view instanceof TextView && text.equals(((TextView) view).getText().toString()))
				|| text.equals(String.valueOf(view.getContentDescription()))) && (!row || inList(view)))
			return view;
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); ++i)
			{
				View found = findView(group.getChildAt(i), text, row);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Gathers shown texts depth first. A view without text but with a description is listed in
	 * brackets, except a ViewGroup, whose children are listed instead.
	 */
	private static void collect(View view, List<String> texts)
	{
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		else if (view.getContentDescription() != null && !(view instanceof ViewGroup))
			texts.add("[" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); ++i)
				collect(group.getChildAt(i), texts);
		}
	}

	private void show() throws Exception
	{
		Activity activity = top();
		if (activity == null)
		{
			System.out.println("The app has closed.");
			return;
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		List<String> texts = new ArrayList<String>();
		View decor = activity.getWindow().getDecorView();
		collect(decor, texts);
		System.out.println("Shows: " + texts);
		Menu options = shadowOf(activity).getOptionsMenu();
		if (options != null)
		{
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < options.size(); ++i)
				titles.add(String.valueOf(options.getItem(i).getTitle()));
			System.out.println("Menu: " + titles);
		}
		if (contextMenu != null)
		{
			List<String> titles = new ArrayList<String>();
			for (int i = 0; i < contextMenu.size(); ++i)
				titles.add(String.valueOf(contextMenu.getItem(i).getTitle()));
			System.out.println("Context menu: " + titles);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			List<String> dialogTexts = new ArrayList<String>();
			collect(dialog.getWindow().getDecorView(), dialogTexts);
			System.out.println("Dialog: " + dialogTexts);
		}
		Toast toast = ShadowToast.getLatestToast();
		if (toast != null && toast != lastToast)
		{
			lastToast = toast;
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(nm).getAllNotifications())
			System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));

		// The decor is measured and laid out again at its own size before drawing, so the image
		// reflects the changes made by the last step.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// A showing dialog is drawn centred over the screen image. For example, a 600 by 400
		// dialog on a 1080 by 1920 screen is offset by 240 and 760.
		if (dialog != null && dialog.isShowing())
		{
			View window = dialog.getWindow().getDecorView();
			Canvas canvas = new Canvas(bitmap);
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}
		// Every step overwrites the same file, so it holds the screen from the last step.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
