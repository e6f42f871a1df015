/*
 * Reserves a strip of mDividerHeight pixels after every item of a RecyclerView and paints that
 * strip in onDraw. The constructor chosen decides what fills the strip: the theme's listDivider
 * drawable, a drawable resource, or a solid colour Paint. Both of the other constructors call the
 * theme constructor first, so in the colour case the theme drawable stays set as well.
 * getItemOffsets and the two draw helpers read the same orientation and height, so the reserved
 * space and the painted strip have the same thickness.
 */
package com.ot.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewDivider extends RecyclerView.ItemDecoration {
    /**
     * Single-entry attribute list, so index 0 of the TypedArray read in the constructor is
     * listDivider.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private int mOrientation;
    /**
     * Thickness in pixels of both the reserved offset and the drawn strip; it stays 2 unless a
     * constructor sets it.
     */
    private int mDividerHeight = 2;
    /**
     * Non-null only after the colour constructor; when set, each strip is also filled as a
     * rectangle.
     */
    private Paint mPaint;
    private Drawable mDivider;

    /**
     * 默认分割线：Item底部有分割线
     *
     * @param context     上下文
     * @param orientation 列表方向
     */
    public RecyclerViewDivider(Context context, int orientation) {
        // Only LinearLayoutManager.VERTICAL or HORIZONTAL is accepted; any other value throws
        // before any field is set.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
            throw new IllegalArgumentException("请输入正确的参数！");
        mOrientation = orientation;
        // Reads listDivider from the context's theme; the drawable is null if the theme has none,
        // which the draw helpers check. The TypedArray must be recycled once read.
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    /**
     * 自定义分割线：Item底部有分割线
     *
     * @param context     上下文
     * @param orientation 列表方向
     * @param drawableId  分割线图片
     */
    public RecyclerViewDivider(Context context, int orientation, int drawableId) {
        this(context, orientation);
        // Replaces the theme drawable set by the delegated constructor.
        mDivider = ContextCompat.getDrawable(context, drawableId);
        // The offset follows the drawable's intrinsic height. A drawable with no intrinsic size
        // reports -1 and keeps the default height.
        if (mDivider.getIntrinsicHeight() >= 0)
            mDividerHeight = mDivider.getIntrinsicHeight();
    }

    /**
     * 自定义分割线：Item底部有分割线
     *
     * @param context      上下文
     * @param orientation  列表方向
     * @param dividerHeight 分割线尺寸
     * @param dividerColor  分割线颜色
     */
    public RecyclerViewDivider(Context context, int orientation, int dividerHeight, int dividerColor) {
        this(context, orientation);
        // The size is used as given, with no check; zero reserves no space and leaves nothing
        // visible.
        mDividerHeight = dividerHeight;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(dividerColor);
        mPaint.setStyle(Paint.Style.FILL);
    }

    //获取分割线尺寸
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Every item, including the last, gets space of mDividerHeight where onDraw draws its strip:
        // on the right for VERTICAL, at the bottom otherwise.
        if (mOrientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, 0, mDividerHeight, 0);
        } else {
            outRect.set(0, 0, 0, mDividerHeight);
        }
    }

    //绘制分割线
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        if (mOrientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    //绘制横向 item 分割线
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        // The strip spans the parent's width inside its padding, e.g. width 1080 with 16 padding
        // on each side gives left 16 and right 1064.
        final int left = parent.getPaddingLeft();
        final int right = parent.getMeasuredWidth() - parent.getPaddingRight();
        final int childSize = parent.getChildCount();
        RecyclerView.LayoutParams layoutParams;
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The strip starts past the child's bottom margin, e.g. bottom 300, margin 8 and
            // height 2 give a strip from 308 to 310.
            final int top = child.getBottom() + layoutParams.bottomMargin;
            final int bottom = top + mDividerHeight;
            // If both a drawable and a paint are set, the drawable is drawn first and the
            // rectangle over it.
            if (this.mDivider != null) {
                this.mDivider.setBounds(left, top, right, bottom);
                this.mDivider.draw(canvas);
            }
            if (this.mPaint != null)
                canvas.drawRect(left, top, right, bottom, this.mPaint);
        }
    }

    //绘制纵向 item 分割线
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
        final int childSize = parent.getChildCount();
        RecyclerView.LayoutParams layoutParams;
        for (int i = 0; i < childSize; i++) {
            final View child = parent.getChildAt(i);
            layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Same as drawHorizontal turned sideways: the strip begins after the right margin and
            // spans the parent's height inside its padding.
            final int left = child.getRight() + layoutParams.rightMargin;
            final int right = left + mDividerHeight;

            if (this.mDivider != null) {
                this.mDivider.setBounds(left, top, right, bottom);
                this.mDivider.draw(canvas);
            }

            if (this.mPaint != null)
                canvas.drawRect(left, top, right, bottom, this.mPaint);
        }
    }
}
