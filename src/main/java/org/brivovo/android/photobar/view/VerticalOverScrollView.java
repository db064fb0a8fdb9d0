package org.brivovo.android.photobar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import org.brivovo.android.photobar.Logger;
import org.brivovo.android.photobarxmas.R;

/**
 * ScrollView that limits vertical overscroll and draws a marker drawable in the overscrolled area.
 */
public class VerticalOverScrollView extends ScrollView
{
	private static final float OVERSCROLL_PERCENTAGE = 0.2f;
	private static final String TAG = VerticalOverScrollView.class.getName();
	/**
	 * Bottom and top share one drawable until a setter replaces either one.
	 */
	Drawable mOverScrollTop = getResources()
			.getDrawable(R.drawable.red_marker);
			
	Drawable mOverScrollBottom = mOverScrollTop;

	public VerticalOverScrollView(final Context context)
	{
		this(context, null);
	}

	public VerticalOverScrollView(final Context context,
			final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public VerticalOverScrollView(final Context context,
			final AttributeSet attrs, final int styleResId)
	{
		super(context, attrs, styleResId);
		this.setFadingEdgeLength(100);
	}

	@Override
	protected boolean overScrollBy(final int deltaX, final int deltaY,
			final int scrollX, final int scrollY, final int scrollRangeX,
			final int scrollRangeY, final int maxOverScrollX,
			final int maxOverScrollY, final boolean isTouchEvent)
	{

		Logger.e(TAG, "overScrollBy");

		// Overscroll is capped at 20% of the view height, so 1000 pixels allows 200.
		final int customMaxOverScrollY = (int) (OVERSCROLL_PERCENTAGE * getHeight());
		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY,
				scrollRangeX, scrollRangeY, maxOverScrollX, customMaxOverScrollY,
				isTouchEvent);
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);

		final int scrollY = this.getScrollY();
		final int width = this.getWidth();
		final int height = this.getHeight();

		final int childTop = getChildTop();
		final int childBottom = getChildBottom();

		// Scrolled above the content: the marker fills the gap above the child top, across the
		// view, and the canvas is moved back afterwards.
		if (scrollY < childTop)
		{
			canvas.translate(0, childTop);
			mOverScrollTop.setBounds(0, scrollY - childTop, width, 0);
			mOverScrollTop.draw(canvas);
			canvas.translate(0, -childTop);
		}

		// Scrolled below the content: the marker fills the gap under the child bottom, the same
		// check setOverscrollBottom makes.
		if (scrollY + height > childBottom)
		{
			canvas.translate(0, childBottom);
			mOverScrollBottom.setBounds(0, 0, width, scrollY + height - childBottom);
			mOverScrollBottom.draw(canvas);
			canvas.translate(0, -childBottom);
		}
	}

	private int getChildTop()
	{
		// Returns 0 when there is no child.
		return getChildCount() > 0 ? getChildAt(0).getTop() : 0;
	}

	private int getChildBottom()
	{
		return getChildCount() > 0 ? getChildAt(0).getBottom() : 0;
	}

	/**
	 * Set the Drawable displayed when scrolling above the content bounds.
	 * 
	 * @param header
	 *            New Drawable used for the header
	 */
	public void setOverscrollTop(final Drawable header)
	{
		if (mOverScrollTop != header)
		{

			mOverScrollTop = header;
			if (getScrollY() < getChildTop())
			{
				invalidate();
			}
		}
	}

	/**
	 * Return the current Drawable displayed at the top when overscrolling.
	 * 
	 * @return the top Drawable
	 */
	public Drawable getOverscrollTop()
	{
		return mOverScrollTop;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev){
		// only touches on the right part of the view are reported as consumed
		boolean result = !(ev.getX() < getWidth()/8 * 5);
		super.onTouchEvent(ev);
		return result;
	}

	/**
	 * Set the Drawable displayed when scrolling below the content bounds.
	 * 
	 * @param footer
	 *            New Drawable used for the footer
	 */
	public void setOverscrollBottom(final Drawable footer)
	{
		if (mOverScrollBottom != footer)
		{

			mOverScrollBottom = footer;
			if (getScrollY() + getHeight() > getChildBottom())
			{
				invalidate();
			}
		}
	}

	/**
	 * Return the current Drawable displayed at the bottom when overscrolling.
	 * 
	 * @return the bottom Drawable
	 */
	public Drawable getOverscrollBottom()
	{
		return mOverScrollBottom;
	}

	@Override
	public int getSolidColor()
	{
		return 0x90000000;
	}

}
