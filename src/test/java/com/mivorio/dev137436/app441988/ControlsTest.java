/*
 * Checks the app's custom views by building each one alone in Robolectric: image sizing by the
 * drawable's aspect ratio within a parent's limit, list divider and padding offsets, nested drag
 * scrolling in the web view, and tinting that follows view state. Each test sets the view up
 * through attributes or setters, drives it by measuring, laying out, touching or pressing, and
 * compares the result with numbers worked out by hand.
 */
package com.mivorio.dev137436.app441988;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/** The measured height and width of a 100 x 50 drawable offered 300 x 200. */
	private int[] measure(String match, ViewGroup parent)
	{
		// ratioParent names R.id.list, and widthRatio 0.5 caps the width at half of that
		// ancestor's width when one is found.
		AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.matchDimension, match).addAttribute(R.attr.ratioParent, "@id/list")
				.addAttribute(R.attr.widthRatio, "0.5").build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(100);
		drawable.setIntrinsicHeight(50);
		view.setImageDrawable(drawable);
		if (parent != null)
			parent.addView(view);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		// Index 0 is the width and index 1 the height.
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void anAspectRatioImageKeepsTheDrawablesRatioWithinItsParentsLimit()
	{
		// With the 2:1 drawable: "width" keeps 300 and gives 300 × 50 / 100 = 150 of height;
		// "height" keeps 200 and gives 400 of width; "width|height" fits inside 300 × 200 as 300 ×
		// 150; "none" keeps 200.
		assertEquals(150, measure("width", null)[1]);
		assertEquals(400, measure("height", null)[0]);
		assertEquals(300, measure("width|height", null)[0]);
		assertEquals(150, measure("width|height", null)[1]);
		assertEquals(200, measure("none", null)[1]);

		FrameLayout parent = new FrameLayout(context);
		parent.setId(R.id.list);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		// Half of the parent's 400 leaves 200 of width, so the height follows from 200.
		assertEquals(100, measure("width", parent)[1]);

		// In a window where no ancestor has the id, the walk ends at the window's root.
		FrameLayout content = new FrameLayout(context);
		// setContentView attaches content to a window, so the ancestor walk has a root to stop at.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
		assertEquals(150, measure("width", content)[1]);
	}

	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable
	{
		Holder(View view)
		{
			super(view);
		}

		@Override
		public boolean isSelected()
		{
			// Only the row at adapter position 2 counts as selected.
			return getAdapterPosition() == 2;
		}
	}

	@Test
	public void theDividerGoesBeforeSelectedRowsAndThePaddingAtTheEnds()
	{
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context));
		list.setAdapter(new RecyclerView.Adapter<Holder>()
		{
			@Override
			public Holder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				View row = new View(context);
				row.setLayoutParams(new RecyclerView.LayoutParams(100, 40));
				return new Holder(row);
			}

			@Override
			public void onBindViewHolder(Holder holder, int position)
			{
			}

			@Override
			public int getItemCount()
			{
				return 4;
			}
		});
		// Measuring and laying out makes the four 40-pixel rows children 0 to 3 with adapter
		// positions.
		list.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 100, 400);
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
		// Padding and divider height come from resources and the theme, so the expected values
		// follow whatever they hold.
		int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		android.content.res.TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.listDivider });
		int divider = a.getDrawable(0).getIntrinsicHeight();
		a.recycle();

		// Expected offsets: row 0 none, row 1 top padding, row 2 (selected) top padding plus
		// divider, and row 3, the last, bottom padding.
		Rect[] expected = { new Rect(), new Rect(0, padding, 0, 0), new Rect(0, padding + divider, 0, 0), new Rect(0, 0, 0, padding) };
		for (int i = 0; i < expected.length; ++i)
		{
			Rect offsets = new Rect();
			decoration.getItemOffsets(offsets, list.getChildAt(i), list, new RecyclerView.State());
			assertEquals("row " + i, expected[i], offsets);
		}
	}

	@Test
	public void theWebViewOffersADragToItsNestedScrollingParentFirst()
	{
		final int[] offered = new int[1];
		FrameLayout parent = new FrameLayout(context)
		{
			@Override
			public boolean onStartNestedScroll(View child, View target, int axes)
			{
				return true;
			}

			@Override
			public void onNestedPreScroll(View target, int dx, int dy, int[] consumed)
			{
				offered[0] += dy;
				consumed[1] = dy;
			}
		};
		NestedScrollWebView web = new NestedScrollWebView(context);
		parent.addView(web);

		// The finger goes down at y 300 and moves to y 280, so the drag is 300 − 280 = 20, all
		// offered to the parent first.
		web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 300, 0));
		web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 280, 0));

		assertEquals(20, offered[0]);
	}

	@Test
	public void aTintableImageFollowsItsTintListsStates()
	{
		TintableImageView view = new TintableImageView(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF112233").build());
		// The tint attribute alone is expected to give an SRC_IN filter of that color.
		assertEquals(new PorterDuffColorFilter(0xFF112233, PorterDuff.Mode.SRC_IN), view.getColorFilter());

		// Pressed maps to red and every other state to blue; the view is unpressed, so blue
		// applies until setPressed.
		view.setTint(new ColorStateList(new int[][] { { android.R.attr.state_pressed }, {} },
				new int[] { Color.RED, Color.BLUE }), PorterDuff.Mode.SRC_IN);
		assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
		view.setPressed(true);
		assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
	}
}
