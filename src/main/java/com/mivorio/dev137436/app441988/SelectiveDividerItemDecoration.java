/*
 * Adds list dividers and padding to a RecyclerView laid out in one direction, only before items
 * whose view holder reports itself selected. Each item is checked twice per frame: getItemOffsets
 * reserves the divider's thickness plus padding before a selected item, then onDraw paints the
 * divider drawable at that item's leading edge. Both passes ask shouldDrawDivider, so an item's
 * selection state decides both its spacing and its line. The first and last items also get extra
 * edge padding.
 */
package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration
{
    public interface Selectable
    {
        boolean isSelected();
    }

    private Drawable divider;
    private int edgePadding;
    private int padding;
    private int orientation;
    private boolean defaultSelected;
    private boolean hasHeader;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
    {
        // The divider comes from the theme's listDivider attribute. Both passes use it without a
        // null check, so the theme must supply one.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted. Any other value throws
        // before the field is set.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
        {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = padding;
    }

//region Implementation

    private boolean shouldDrawDivider(View child, RecyclerView parent)
    {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        // Holders that implement Selectable decide for themselves. All other holders fall back to
        // defaultSelected.
        if (holder instanceof Selectable)
        {
            return ((Selectable) holder).isSelected();
        }

        return defaultSelected;
    }

//endregion

//region Overrides

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // Needs an attached adapter, since its item count is read unguarded. Example, vertical,
        // with a header, padding and edgePadding 16, divider height 1, count 5: a selected
        // position 1 gets top 16+16+1=33. A selected position 4 gets top 17 and bottom 16.
        // Position 0 never gets a divider.
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();

        int leading = 0;
        int trailing = 0;
        // the first item after the optional header gets the leading edge padding
        if (position == (hasHeader ? 1 : 0))
        {
            leading = edgePadding;
        }
        else if (position == count - 1)
        {
            trailing = edgePadding;
        }

        // Because the first and last cases are an else-if, an item that is both first and last
        // gets only the leading edge padding.
        if (position > 0 && shouldDrawDivider(view, parent))
        {
            leading += padding;
            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, leading + divider.getIntrinsicHeight(), 0, trailing);
            }
            else
            {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(leading + divider.getIntrinsicWidth(), 0, trailing, 0);
            }
        }
        else
        {
            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, leading, 0, trailing);
            }
            else
            {
                outRect.set(leading, 0, trailing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // The loop starts at child index 1, so the first attached child never draws a divider,
            // even if it is scrolled deep into the list.
            for (int i = 1; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent))
                {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // add 0.5f to round the translation
                    int top = (int) (child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin;
                    // The divider starts at the child's top edge less its margin, shifted by any
                    // running translation, and is exactly its intrinsic height tall.
                    int bottom = top + dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
        else
        {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++)
            {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent))
                {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                    // add 0.5f to round the translation
                    int left = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin;
                    int right = left + dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

//endregion
}
