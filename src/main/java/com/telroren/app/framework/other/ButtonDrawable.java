/*
 * Places a drawable at the start of a Button, then after the button's first layout sets equal left
 * and right padding from the button width, the text width and the drawable width. The text is
 * measured once at call time. Each listener removes itself after its first run, so later text or
 * size changes do not recompute the padding.
 */
package com.telroren.app.framework.other;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.Button;

public class ButtonDrawable {
	public static void setDrawableStart(final Button contentButton, final Drawable drawable) {

		final int imageWidth = drawable.getIntrinsicWidth();
		drawable.setBounds(0, 0, imageWidth, drawable.getIntrinsicHeight());
		contentButton.setCompoundDrawables(drawable, null, null, null);

		final Rect bounds = new Rect();
		contentButton.getPaint().getTextBounds(contentButton.getText().toString(), 0, contentButton.getText().length(), bounds);

			contentButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {

					// Example: width 400, text 100 and image 40 give (400 - 100 - 40) / 2 - 20 =
					// 110 px on each side.
					final int totalPadding = (contentButton.getWidth() - bounds.width() - imageWidth) / 2 - 20 ;
					contentButton.setPadding(totalPadding, 0, totalPadding, 0);


					// removeOnGlobalLayoutListener exists from API 16; older releases only have
					// removeGlobalOnLayoutListener.
					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						contentButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						contentButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

				}
			});

	}

	public static void setDrawableStart2(final Button contentButton, final Drawable drawable) {

		final int imageWidth = drawable.getIntrinsicWidth();
		drawable.setBounds(0, 0, imageWidth, drawable.getIntrinsicHeight());
		contentButton.setCompoundDrawables(drawable, null, null, null);

		final Rect bounds = new Rect();
		contentButton.getPaint().getTextBounds(contentButton.getText().toString(), 0, contentButton.getText().length(), bounds);

			contentButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {

					// The same inputs give (400 - 100 - 40) / 3 = 86, applied as -86 padding on
					// both sides.
					final int totalPadding = (contentButton.getWidth() - bounds.width() - imageWidth) / 3;
					contentButton.setPadding(-totalPadding, 0, -totalPadding, 0);


					if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
						contentButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					} else {
						contentButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					}

				}
			});

	}
}
