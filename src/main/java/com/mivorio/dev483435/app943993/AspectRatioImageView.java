/*
 * Measures an ImageView so its size follows the drawable's intrinsic aspect ratio, optionally
 * capped by a scaled share of a chosen ancestor's size. The constructor reads the adjust flags,
 * ancestor id and ratios once from XML attributes into final fields. onMeasure subtracts padding
 * from the offered sizes, shrinks them to the ancestor limit, then picks a sizing mode and passes
 * exact specs, with padding added back, to ImageView's own measurement. With no drawable, no
 * flags, or a non-positive intrinsic dimension it passes the original specs through unchanged.
 */
package com.mivorio.dev483435.app943993;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Every value is copied into a final field before recycle() releases the TypedArray.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// The adjust flags: bit 1 sizes height from width, bit 2 sizes width from height
		this.heightFromWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		// Example: adjust = 3 sets both flags, which selects the fit-inside branch in onMeasure.
		this.widthFromHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		// -1 is the value when no parentId attribute is given, and it turns the ancestor cap off.
		this.parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		// Both ratios default to 1.0, and the ancestor cap only runs when at least one of them
		// differs from 1.0.
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// Add in our padding
		int hPadding = this.getPaddingLeft() + this.getPaddingRight();
		int vPadding = this.getPaddingTop() + this.getPaddingBottom();
		// These are the content sizes. The spec size is used whatever the spec mode is.
		double newWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double newHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Consider parent view resizing
		if (parentViewId != -1)
		{
			if (widthRatio != 1.0 || heightRatio != 1.0)
			{
				ViewParent parent = this.getParent();

				// Traverse parents looking for the one we are interested in
				while (parent instanceof View)
				{
					// The loop ends at the first match or at the first parent that is not a View,
					// such as the view root.
					View view = (View)parent;

					if (view.getId() == parentViewId)
					{
						ViewGroup.LayoutParams lp = view.getLayoutParams();
	
						if (lp != null)
						{
							double parentWidth;
							// A positive layout width is a fixed pixel size. MATCH_PARENT and
							// WRAP_CONTENT are negative, so the ancestor's last measured width is
							// used instead.
							if (lp.width > 0)
							{
								parentWidth = lp.width;
							}
							else
							{
								parentWidth = view.getMeasuredWidth();
							}
	
							// Example: ancestor width 600 with widthRatio 0.5 gives 300, then 280
							// after subtracting 20 of horizontal padding.
							parentWidth *= widthRatio;
	
							double parentHeight;
							if (lp.height > 0)
							{
								parentHeight = lp.height;
							}
							else
							{
								parentHeight = view.getMeasuredHeight();
							}
	
							parentHeight *= heightRatio;
	
							// Only shrink our image view if the parent is smaller
							parentWidth -= hPadding;
							parentHeight -= vPadding;
	
							// A limit that is not positive, such as an ancestor measured as 0, is
							// ignored rather than collapsing the view. The cap only ever shrinks
							// the size, never grows it.
							if (parentWidth > 0 && newWidth > parentWidth)
							{
								newWidth = parentWidth;
							}
	
							if (parentHeight > 0 && newHeight > parentHeight)
							{
								newHeight = parentHeight;
							}
						}

						// The search stops at the first ancestor with the id, even if its layout
						// params are null.
						break;
					}

					parent = parent.getParent();
				}
			}
		}

		Drawable d = this.getDrawable();
		if (d != null)
		{
			// Size from both width and height, never larger than given values and one being the same
			if (heightFromWidth && widthFromHeight)
			{
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// These locals shadow the ratio fields and are scale factors. Example: 300x400
					// available with a 200x100 drawable gives 1.5 and 4.
					double widthRatio = Math.abs(newWidth / intrinsicWidth);
					double heightRatio = Math.abs(newHeight / intrinsicHeight);

					// Select the smallest ratio
					double ratio = Math.min(widthRatio, heightRatio);

					// The smaller factor, 1.5 in the example, gives 300x150 plus padding, so the
					// image fits inside both limits. Adding 0.5 rounds to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(intrinsicWidth * ratio + 0.5)) + hPadding, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec(((int)(intrinsicHeight * ratio + 0.5)) + vPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (heightFromWidth)
			{
				// Size height from width
				double intrinsicWidth = d.getIntrinsicWidth();

				if (intrinsicWidth > 0)
				{
					double intrinsicHeight = d.getIntrinsicHeight();

					// Example: newWidth 300 with a 200x100 drawable gives a height of 150 plus
					// vertical padding. The width spec is passed on unchanged.
					double height = newWidth * intrinsicHeight / intrinsicWidth;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int)(height + 0.5)) + vPadding, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (widthFromHeight)
			{
				// Size width from height
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight > 0)
				{
					double intrinsicWidth = d.getIntrinsicWidth();

					// This mirrors the height-from-width case: newHeight 150 with a 200x100
					// drawable gives a width of 300 plus horizontal padding.
					double width = newHeight * intrinsicWidth / intrinsicHeight;

					super.onMeasure(MeasureSpec.makeMeasureSpec(((int)(width + 0.5)) + hPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
