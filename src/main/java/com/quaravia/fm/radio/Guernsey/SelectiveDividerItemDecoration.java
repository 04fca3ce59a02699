/*
 * Decorates a one-direction RecyclerView with the theme's list divider, drawn only before items
 * whose view holder allows it. getItemOffsets reserves room for the divider plus padding, and
 * onDraw paints the divider into that gap above a vertical item or left of a horizontal one. Both
 * go through shouldDrawDivider, so the reserved space and the painted divider stay in step for
 * each holder.
 */
package com.quaravia.fm.radio.Guernsey;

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
	private Drawable	divider;
	/**
	 * Left at false here, so holders that do not implement ItemDividerFilter get no divider.
	 */
	private boolean		drawByDefault;
	private int			orientation;
	/**
	 * When true, the leading edge padding goes to position 1 rather than position 0.
	 */
	private boolean		firstItemDividerEnabled;
	private int			defaultPadding;
	private int			edgePadding;


	public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
	{
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.listDivider });
		divider = a.getDrawable(0);
		a.recycle();

		// Only HORIZONTAL or VERTICAL are accepted; the choice picks which sides of the offset
		// rect and which intrinsic size are used.
		if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL)
			throw new IllegalArgumentException("invalid orientation");
		this.orientation = orientation;
		firstItemDividerEnabled = true;

		defaultPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		edgePadding = defaultPadding;
	}


	public interface ItemDividerFilter
	{
		public boolean isDividerEnabled();
	}


	/**
	 * A holder implementing ItemDividerFilter decides for itself; any other holder falls back to
	 * drawByDefault.
	 */
	private boolean shouldDrawDivider(View view, RecyclerView parent)
	{
		boolean shouldDraw = false;

		RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
		if (holder instanceof ItemDividerFilter)
			shouldDraw = ((ItemDividerFilter)holder).isDividerEnabled();
		else
			shouldDraw = drawByDefault;

		return shouldDraw;
	}


	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		// We can supply forced insets for each item view here in the Rect
		int position = parent.getChildLayoutPosition(view);

		int count = parent.getAdapter().getItemCount();

		int firstTopOffset = 0;
		int lastBotOffset = 0;

		// With a single item and the first-item flag on, position 0 fails the first test and takes
		// the bottom edge padding as the last item.
		if (position == (firstItemDividerEnabled ? 1 : 0))
			firstTopOffset = edgePadding;
		else if (position == count - 1)
			lastBotOffset = edgePadding;

		// Example, vertical, divider 2 px, both paddings 16 px: position 1 with a divider gets a
		// top inset of 2 + 16 + 16 = 34.
		if (position > 0 && shouldDrawDivider(view, parent))
		{
			firstTopOffset += defaultPadding;
			if (orientation == LinearLayoutManager.VERTICAL)
			{
				outRect.set(0, divider.getIntrinsicHeight() + firstTopOffset, 0, lastBotOffset);
			}
			else
			{
				outRect.set(divider.getIntrinsicWidth() + firstTopOffset, 0, lastBotOffset, 0);
			}
		}
		else
		{
			if (orientation == LinearLayoutManager.VERTICAL)
				outRect.set(0, firstTopOffset, 0, lastBotOffset);
			else
				outRect.set(firstTopOffset, 0, lastBotOffset, 0);
		}
	}


	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
	{
		// Initialization needed to avoid compiler warning
		int left = 0, right = 0, top = 0, bottom = 0, size = 0;

		if (orientation == LinearLayoutManager.VERTICAL)
		{
			size = divider.getIntrinsicHeight();
			left = parent.getPaddingLeft();
			right = parent.getWidth() - parent.getPaddingRight();
		}
		else
		{ // horizontal
			size = divider.getIntrinsicWidth();
			top = parent.getPaddingTop();
			bottom = parent.getHeight() - parent.getPaddingBottom();
		}

		final int childCount = parent.getChildCount();
		// Starts at child index 1, so the first attached child never gets a divider, whatever
		// adapter position it holds.
		for (int i = 1; i < childCount; i++)
		{
			View child = parent.getChildAt(i);
			// If child is disabled, don't draw decoration
			if (shouldDrawDivider(child, parent))
			{
				RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

				if (orientation == LinearLayoutManager.VERTICAL)
				{
					// Places the divider in the inset just before the child, shifted by its
					// translation rounded to the nearest pixel so it follows item animations.
					top = child.getTop() - params.topMargin - size + (int)(child.getTranslationY() + 0.5f);
					bottom = top + size;
				}
				else
				{ // horizontal
					left = child.getLeft() - params.leftMargin - size + (int)(child.getTranslationX() + 0.5f);
					right = left + size;
				}
				divider.setBounds(left, top, right, bottom);
				divider.draw(c);
			}
		}
	}
}
