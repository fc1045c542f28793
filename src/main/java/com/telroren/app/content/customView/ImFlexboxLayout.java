/*
 * Lays out a main TextView and a second view so the second sits at the bottom-right, either tucked
 * into the free space after the text's last line or moved onto its own row below. The two children
 * are named by ids read from XML attributes in the constructor and looked up when the layout is
 * attached to a window. onMeasure first lets RelativeLayout measure both children, then picks its
 * own size from the text's line count and last-line width. onLayout then moves the children over
 * RelativeLayout's positions. If either child is not found, the layout behaves as a plain
 * RelativeLayout.
 */
package com.telroren.app.content.customView;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telroren.app.R;

public class ImFlexboxLayout extends RelativeLayout {

    /**
     * Child ids from the viewPartMain and viewPartSlave attributes; -1 means none was given, and
     * the lookups in onAttachedToWindow then find nothing.
     */
    private int viewPartMainId = -1, viewPartSlaveId = -1;
    private TextView viewPartMain;
    private View viewPartSlave;
    /**
     * Sizes of the two children including their margins, recomputed on every measure pass and
     * reused by onLayout to place the second view.
     */
    private int viewPartMainWidth;
    private int viewPartMainHeight;
    private int viewPartSlaveWidth;
    private int viewPartSlaveHeight;
    private RelativeLayout.LayoutParams viewPartMainLayoutParams, viewPartSlaveLayoutParams;

    public ImFlexboxLayout(Context context) {
        super(context);
    }

    public ImFlexboxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the two-argument constructor reads attributes, so a layout built in code keeps
        // both ids at -1 and both children null.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ImFlexboxLayout, 0, 0);
        viewPartMainId = ta.getResourceId(R.styleable.ImFlexboxLayout_viewPartMain, -1);
        viewPartSlaveId = ta.getResourceId(R.styleable.ImFlexboxLayout_viewPartSlave, -1);
        ta.recycle();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        try {
            // A main id that names a view other than a TextView throws here. The exception is
            // caught before the second lookup runs, which leaves the children unset, so measure
            // and layout skip the custom placement.
            viewPartMain = (TextView) findViewById(viewPartMainId);
            viewPartSlave = findViewById(viewPartSlaveId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures the children first so that their measured sizes, line count and text layout
        // read below are current.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Returning here keeps the size RelativeLayout just measured; a width of zero or less
        // comes from a spec that gives no size.
        if (viewPartMain == null || viewPartSlave == null || parentWidth <= 0)
            return;

        int parentAvailableWidth = parentWidth - this.getPaddingLeft() - this.getPaddingRight();
        int parentAvailableHeight = parentHeight - this.getPaddingTop() - this.getPaddingBottom();

        viewPartMainLayoutParams = (LayoutParams) viewPartMain.getLayoutParams();
        viewPartMainWidth = viewPartMain.getMeasuredWidth() +
                viewPartMainLayoutParams.leftMargin +
                viewPartMainLayoutParams.rightMargin;
        viewPartMainHeight = viewPartMain.getMeasuredHeight() +
                viewPartMainLayoutParams.topMargin +
                viewPartMainLayoutParams.bottomMargin;

        viewPartSlaveLayoutParams = (LayoutParams) viewPartSlave.getLayoutParams();
        viewPartSlaveWidth = viewPartSlave.getMeasuredWidth() +
                viewPartSlaveLayoutParams.leftMargin +
                viewPartSlaveLayoutParams.rightMargin;
        viewPartSlaveHeight = viewPartSlave.getMeasuredHeight() +
                viewPartSlaveLayoutParams.topMargin +
                viewPartSlaveLayoutParams.bottomMargin;

        // getLineCount is 0 while the TextView has no text layout, and the last-line width is then
        // taken as 0.
        int lineCount = viewPartMain.getLineCount();
        float lastLineWidth = lineCount > 0 ? viewPartMain.getLayout().getLineWidth(lineCount - 1) : 0;
        int measuredWidth;
        int measuredHeight;

        int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
        int paddingVertical = this.getPaddingTop() + this.getPaddingBottom();
        if (lineCount > 1 && !( lastLineWidth + viewPartSlaveWidth >= viewPartMain.getMeasuredWidth())) {
            measuredWidth = paddingHorizontal + this.viewPartMainWidth;
            measuredHeight = paddingVertical + this.viewPartMainHeight;
        } else if (lineCount > 1 && (lastLineWidth + viewPartSlaveWidth) > parentAvailableWidth) {
            measuredWidth = paddingHorizontal + this.viewPartMainWidth;
            measuredHeight = paddingVertical + this.viewPartMainHeight + this.viewPartSlaveHeight;
        } else if (lineCount == 1 && (this.viewPartMainWidth + this.viewPartSlaveWidth) > parentAvailableWidth) {
            measuredWidth = paddingHorizontal + viewPartMain.getMeasuredWidth();
            measuredHeight = paddingVertical + this.viewPartMainHeight + this.viewPartSlaveHeight;
        } else {
            measuredWidth = paddingHorizontal + this.viewPartMainWidth + this.viewPartSlaveWidth;
            measuredHeight = paddingVertical + this.viewPartMainHeight;
        }

        // The second super call re-runs RelativeLayout with the chosen size as EXACTLY specs, so
        // the children are measured against that size and it becomes the final measured size.
        setMeasuredDimension(measuredWidth, measuredHeight);
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Lets RelativeLayout place the children first, so getWidth and getHeight below hold their
        // laid-out sizes.
        super.onLayout(changed, l, t, r, b);

        if (viewPartMain == null || viewPartSlave == null)
            return;

        viewPartMain.layout(getPaddingLeft(),
                getPaddingTop(),
                getPaddingLeft() + viewPartMain.getWidth(),
                getPaddingTop() + viewPartMain.getHeight()
        );

        // r - l and b - t are this view's own width and height, so the second view's box ends at
        // the right and bottom padding edges and spans its measured size plus its margins.
        viewPartSlave.layout(
                r - l - this.viewPartSlaveWidth - getPaddingRight(),
                b - t - this.viewPartSlaveHeight - getPaddingBottom(),
                r - l - getPaddingRight(),
                b - t - getPaddingBottom()
        );
    }


}
