package com.mivorio.dev137436.app441988;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

@SuppressWarnings("UnusedDeclaration")
public class AspectRatioImageView extends ImageView
{
	private final boolean matchWidth, matchHeight;
	
	//Always loaded with sensible defaults
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		//0 -> Neither
		//1 -> Width
		//2 -> Height
		//3 -> Both
		
		matchWidth = (array.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 1) == 1;
		
		// Bits are tested separately, so any value with the 2 bit set, e.g. 6, also matches
		// height.
		matchHeight = (array.getInt(R.styleable.AspectRatioImageView_matchDimension, 0) & 2) == 2;
		
		//Id of id
		ratioParentId = array.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		
		//Percentage of parents
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		// The array must not be read after recycle, so every attribute is copied into fields
		// first.
		array.recycle();
	}//Constructor
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();
		
		double availableWidth = widthSize - paddingX;
		double availableHeight = heightSize - paddingY;
		
		//Optional "parent ratio" functionality
		if ((ratioParentId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1)))
		{
			View parent = (View) getParent();
			
			// Stops at the nearest ancestor whose id is ratioParentId.
			while (parent != null)
			{
				if (parent.getId() == ratioParentId)
				{
					//Found the parent, measure it
					final ViewGroup.LayoutParams lp = parent.getLayoutParams();

					if (lp != null)
					{
						final double maxWidth;
						
						// Only a positive width is an explicit size; MATCH_PARENT (-1),
						// WRAP_CONTENT (-2) and 0 fall back to the measured width. E.g. width 400,
						// ratio 0.5 and paddingX 20 give 180.
						if (lp.width > 0)
						{
							//Use exact layout parameters
							maxWidth = (lp.width * widthRatio) - paddingX;
						}
						else
						{
							//WRAP_CONTENT or MATCH_PARENT, use measured width
							maxWidth = (parent.getMeasuredWidth() * widthRatio) - paddingX;
						}//if
						
						final double maxHeight;
						
						if (lp.height > 0)
						{
							//Use exact layout parameters
							maxHeight = (lp.height * heightRatio) - paddingY;
						}
						else
						{
							//WRAP_CONTENT or MATCH_PARENT, use measured height
							maxHeight = (parent.getMeasuredHeight() * heightRatio) - paddingY;
						}//if
						
						// A limit of zero or less is ignored, e.g. when the ancestor has not been
						// measured yet. Limits only ever shrink the available size.
						if (maxHeight > 0 && availableHeight > maxHeight)
						{
							availableHeight = maxHeight;
						}//if
						
						if (maxWidth > 0 && availableWidth > maxWidth)
						{
							availableWidth = maxWidth;
						}//if
					}//if
					
					//Found, short circuit
					break;
				}//if

				// The window's root has a parent that is no View, which ends the walk.
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}//while
		}//if
		//END optional parent ratio functionality
		
		final Drawable d = getDrawable();
		
		if (d != null)
		{
			//Calculate dimensions to fit within the provided bounding box, it is assumed the aspect ratio needs to be maintained
			if (matchWidth && matchHeight)
			{
				//Optimization, special case where both are match
				final double oWidth = d.getIntrinsicWidth();
				final double oHeight = d.getIntrinsicHeight();
				
				// E.g. with 300 x 200 available and a 100 x 50 drawable, scale is min(3, 4) = 3,
				// giving 300 x 150 plus padding. A drawable with no intrinsic size reports -1 and
				// takes the default path.
				if (oWidth > 0 && oHeight > 0)
				{
					//Scale to fit the available dimensions
					//Don't want to limit to available, we want to reach the available if possible
					final double scale = Math.min(Math.abs(availableWidth / oWidth), Math.abs(availableHeight / oHeight));
					
					// Adding 0.5 before the int cast rounds to nearest, e.g. 149.6 becomes 150.
					final int tWidth = (int) ((oWidth * scale) + 0.5) + paddingX;
					final int tHeight = (int) ((oHeight * scale) + 0.5) + paddingY;
					
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(tWidth, View.MeasureSpec.EXACTLY),
							View.MeasureSpec.makeMeasureSpec(tHeight, View.MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}//if
			}
			else if (matchWidth)
			{
				//Scale height based on available width and drawable aspect ratio
				final double oWidth = d.getIntrinsicWidth();
				
				if (oWidth > 0)
				{
					final double oHeight = d.getIntrinsicHeight();
					
					//Just scale up from the original width
					//Can't allow availableWidth, need to allow try to hit availableWidth
					final int tHeight = (int) (((availableWidth * oHeight / oWidth) + 0.5)) + paddingY;
					
					super.onMeasure(widthMeasureSpec,
							View.MeasureSpec.makeMeasureSpec(tHeight, View.MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}//if
			}
			else if (matchHeight)
			{
				//Scale width based on available height and drawable aspect ratio
				final double oHeight = d.getIntrinsicHeight();
				
				if (oHeight > 0)
				{
					final double oWidth = d.getIntrinsicWidth();
					
					//Just scale up from the original height
					//Can't allow availableHeight, need to allow try to hit availableHeight
					final int tWidth = (int) (((oWidth * availableHeight / oHeight) + 0.5)) + paddingX;
					
					super.onMeasure(
							View.MeasureSpec.makeMeasureSpec(tWidth, View.MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}//if
			}
			else
			{
				//Use default behavior
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}//if
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}//if
	}//onMeasure
}//AspectRatioImageView
