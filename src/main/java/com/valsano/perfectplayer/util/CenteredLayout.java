/*
 * Lays out each visible child centered in this view's measured box, shifted by offsetX and offsetY
 * from its OffsetLayoutParams. onMeasure stores the view's padding in fields that onLayout reads,
 * so layout depends on a prior measure pass. onLayout adds only the left and top padding and
 * centers across the full measured size. Example: measured width 300, child width 100, offsetX 10,
 * paddingLeft 5 gives left = 5 + 10 + 100 = 115.
 */
package com.valsano.perfectplayer.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

@RemoteViews.RemoteView
public class CenteredLayout extends ViewGroup
{
	private int measuredWidth;
	private int measuredHeight;

	private int paddingLeft = 0;
	private int paddingRight = 0;
	private int paddingTop = 0;
	private int paddingBottom = 0;

	public CenteredLayout( Context context )
	{
		super( context );
	}

	@Override
	protected boolean checkLayoutParams( LayoutParams p )
	{
		// Rejecting other params makes ViewGroup convert them through generateLayoutParams, which
		// the casts in onLayout and onMeasure rely on.
		return p instanceof OffsetLayoutParams;
	}

	protected LayoutParams generateLayoutParams( LayoutParams p )
	{
		return new OffsetLayoutParams( p );
	}

	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b )
	{
		int childCount = getChildCount();
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();

		for( int i = 0; i < childCount; i++ )
		{
			View child = getChildAt( i );

			if( child.getVisibility() != View.GONE )
			{
				OffsetLayoutParams lp = (OffsetLayoutParams) child.getLayoutParams();
				
				int left = paddingLeft + lp.offsetX;
				
				// Only an exact pixel width is positive; MATCH_PARENT and WRAP_CONTENT are
				// negative, so they center by the measured width. The child is still sized by its
				// measured width.
				if( lp.width > 0 )
					left += (int) ((measuredWidth - lp.width) / 2d);
				else
					left += (int) ((measuredWidth - child.getMeasuredWidth()) / 2d);
				
				int top = paddingTop + lp.offsetY;
				
				if( lp.height > 0 )
					top += (int) ((measuredHeight - lp.height) / 2d);
				else
					top += (int) ((measuredHeight - child.getMeasuredHeight()) / 2d);
				
				child.layout( left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight() );
			}
		}
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		int maxWidth = 0;
		int maxHeight = 0;
		int childCount = getChildCount();

		// The size is the largest child plus its offset, plus padding, at least the suggested
		// minimum, then fitted to the spec. The padding is the view's, as set through setPadding.
		paddingLeft = getPaddingLeft();
		paddingRight = getPaddingRight();
		paddingTop = getPaddingTop();
		paddingBottom = getPaddingBottom();
		measureChildren( widthMeasureSpec, heightMeasureSpec );

		for( int i = 0; i < childCount; i++ )
		{
			View child = getChildAt( i );

			if( child.getVisibility() != View.GONE )
			{
				OffsetLayoutParams lp = (OffsetLayoutParams) child.getLayoutParams();

				// Offsets count toward the size, so a shifted child enlarges this layout.
				int width = lp.offsetX + child.getMeasuredWidth();
				int height = lp.offsetY + child.getMeasuredHeight();

				maxWidth = Math.max( maxWidth, width );
				maxHeight = Math.max( maxHeight, height );
			}
		}

		maxWidth += paddingLeft + paddingRight;
		maxHeight += paddingTop + paddingBottom;

		maxHeight = Math.max( maxHeight, getSuggestedMinimumHeight() );

		setMeasuredDimension( resolveSize( Math.max( maxWidth, getSuggestedMinimumWidth() ), widthMeasureSpec ),
			resolveSize( maxHeight, heightMeasureSpec ) );
	}

	public static class OffsetLayoutParams extends ViewGroup.LayoutParams
	{
		/**
		 * Pixel offsets added to the child's position; they start at 0 when params are converted
		 * from plain ViewGroup params.
		 */
		public int offsetX;
		public int offsetY;

		public OffsetLayoutParams( ViewGroup.LayoutParams source )
		{
			super( source );
		}
	}
}
