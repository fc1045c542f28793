package com.telroren.app.framework.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * A TextView that shrinks its text until it fits its width, its height (when the parent limits
 * it) and its max lines, down to 8sp. The size set in the layout or by setTextSize is the largest
 * it uses; every new text starts again from that size. Used for unread badges and short hints.
 */
public class AutoResizeTextView extends AppCompatTextView {

    private static final float kMinTextSizeSp = 8f;

    private float mMaxTextSize;
    private float mMinTextSize;
    private boolean mIsResizing = false;
    private boolean mIsInitialized = false;
    private TextPaint mTestPaint;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mTestPaint = new TextPaint();
        mMaxTextSize = getTextSize();
        mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, kMinTextSizeSp,
                getResources().getDisplayMetrics());
        if (mMinTextSize > mMaxTextSize) {
            mMinTextSize = mMaxTextSize;
        }
        mIsInitialized = true;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (mIsInitialized && !mIsResizing) {
            // A size set from outside becomes the new largest size.
            mMaxTextSize = getTextSize();
            if (mMinTextSize > mMaxTextSize) {
                mMinTextSize = mMaxTextSize;
            }
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!mIsInitialized) {
            return;
        }
        // Start over from the largest size; the next measure shrinks it again if needed.
        applyTextSize(mMaxTextSize);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!mIsInitialized) {
            return;
        }

        CharSequence text = getText();
        int availableWidth = getMeasuredWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        if (TextUtils.isEmpty(text) || availableWidth <= 0) {
            return;
        }
        int availableHeight = Integer.MAX_VALUE;
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            availableHeight = MeasureSpec.getSize(heightMeasureSpec)
                    - getCompoundPaddingTop() - getCompoundPaddingBottom();
        }

        float size = findFittingTextSize(text, availableWidth, availableHeight);
        if (Math.abs(size - getTextSize()) >= 0.5f) {
            applyTextSize(size);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // The largest size between the min and max sizes at which text fits, found by halving.
    private float findFittingTextSize(CharSequence text, int width, int height) {
        if (fits(text, mMaxTextSize, width, height)) {
            return mMaxTextSize;
        }
        float low = mMinTextSize;
        float high = mMaxTextSize;
        while (high - low > 0.5f) {
            float mid = (low + high) / 2f;
            if (fits(text, mid, width, height)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private boolean fits(CharSequence text, float textSize, int width, int height) {
        mTestPaint.set(getPaint());
        mTestPaint.setTextSize(textSize);

        int maxLines = getMaxLines();
        if (maxLines == 1) {
            float lineHeight = mTestPaint.getFontSpacing();
            return mTestPaint.measureText(text, 0, text.length()) <= width && lineHeight <= height;
        }

        StaticLayout layout = new StaticLayout(text, mTestPaint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        if (maxLines > 0 && layout.getLineCount() > maxLines) {
            return false;
        }
        // A single word wider than the view would be cut in the middle.
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (layout.getLineWidth(i) > width) {
                return false;
            }
        }
        return layout.getHeight() <= height;
    }

    private void applyTextSize(float sizePx) {
        mIsResizing = true;
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx);
        mIsResizing = false;
    }
}
