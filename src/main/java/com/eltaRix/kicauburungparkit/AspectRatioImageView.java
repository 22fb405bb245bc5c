/*
 * An ImageView that sizes itself to its drawable's intrinsic aspect ratio, using a mode and ratios
 * read once from XML attributes in the constructor. Each measure pass first works out the content
 * space left after padding. It may cap that space to a fraction of a chosen ancestor's size. It
 * then derives one or both edges from the drawable and passes exact specs to ImageView.
 */
package com.eltaRix.kicauburungparkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	
	/**
	 * Resource id of the ancestor used for the size cap; -1 means none.
	 */
	private final int parentId;
	private final double widthRatio,heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		
		// Scaling mode flags: 1 = height from width, 2 = width from height
		heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1);
		// Mode 3 sets both flags, which selects the fit-inside branch in onMeasure.
		widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2);
		
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		final int wSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hSize = MeasureSpec.getSize(heightMeasureSpec);
		final int padding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		double wVal = wSize - (double)padding;
		double hVal = hSize - (double)vPadding;
		
		// With both ratios at 1.0 the ancestor walk is skipped even when parentId is set.
		if (parentId != -1 && (widthRatio != 1.0D || heightRatio != 1.0D)) {
			// Special handling required to force our dimensions based on some special parent size requirements

			// Walk tree to find parent
			View curParent = (View) getParent();
			while (curParent != null) {

				// Do we have subject-matter parent?
				if (curParent.getId() == parentId) {
					
					// Set the size based on parent
					ViewGroup.LayoutParams pParams = curParent.getLayoutParams();
					if (pParams != null) {
						double pW = curParent.getMeasuredWidth(), pH = curParent.getMeasuredHeight();
						// Positive layout params sizes win over measured sizes; MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the ancestor's last
						// measured size.
						if (pParams.width > 0)
							pW = pParams.width;
						if (pParams.height > 0)
							pH = pParams.height;
						double myW = pW * widthRatio - padding;
						double myH = pH * heightRatio - vPadding;
						
						// The cap only shrinks: parent width 400, widthRatio 0.5 and padding 20
						// give myW 180, so a wVal of 280 drops to 180.
						if (myH > 0 && hVal > myH) {
							hVal = myH;
						}
						if (myW > 0 && wVal > myW) {
							wVal = myW;
						}
					}
					// Only the nearest matching ancestor is used; if none matches, wVal and hVal
					// stay as given.
					break;
				}
				curParent = (View) curParent.getParent();
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (heightFromWidth && widthFromHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Scale by whichever edge needs the smaller factor
					double scaleW = Math.abs(wVal / intrinsicWidth);
					double scaleH = Math.abs(hVal / intrinsicHeight);
					double scale = Math.min(scaleW, scaleH);
					
					// Adding 0.5 before the int cast rounds non-negative sizes to the nearest
					// pixel.
					int w = ((int)((intrinsicWidth * scale) + 0.5)) + padding;
					int h = ((int)((intrinsicHeight * scale) + 0.5)) + vPadding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
					);
				} else {
					// Drawables without an intrinsic size report a non-positive value and are
					// measured normally.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFromWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// With wVal 300 and a 150x100 drawable, h is 200 plus vertical padding; the
					// width spec passes through unchanged.
					int h = ((int)(((wVal * intrinsicHeight) / intrinsicWidth) + 0.5)) + vPadding;
					super.onMeasure(
							widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFromHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					int w = ((int)(((hVal * intrinsicWidth) / intrinsicHeight) + 0.5)) + padding;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						heightMeasureSpec
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
