/*
 * When the list leaves its window, the adapter is swapped out for none, so the adapter is unhooked
 * from this view while the view is off screen.
 */
package com.mivorio.dev483435.app943993;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		// Passing true also removes and recycles the item views this view still shows.
		swapAdapter(null, true);
	}
}
