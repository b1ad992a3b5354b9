/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no package
 * registry serves: a menu view behind the content, which slides aside to show it. Only the
 * members that the app calls. Dragging is not offered: the app always disables it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private int behindOffset;
    private int shadowWidth;
    private Drawable shadow;
    private float fadeDegree;
    private boolean menuShowing;
    private OnOpenListener onOpenListener;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setWillNotDraw(false);
    }

    public FrameLayout getBehind() {
        return behind;
    }

    public FrameLayout getAbove() {
        return above;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        behind.getLayoutParams().width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - behindOffset);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        slideTo(menuShowing, false);
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void showMenu() {
        menuShowing = true;
        slideTo(true, true);
        if (onOpenListener != null) {
            onOpenListener.onOpen();
        }
    }

    public void showContent() {
        menuShowing = false;
        slideTo(false, true);
    }

    private void slideTo(boolean open, boolean animate) {
        float x = open ? behind.getLayoutParams().width : 0;
        behind.setVisibility(open || above.getTranslationX() != 0 ? VISIBLE : INVISIBLE);
        if (animate) {
            above.animate().translationX(x).setUpdateListener(a -> {
                behind.setAlpha(1 - fadeDegree * (1 - above.getTranslationX() / Math.max(1f, behind.getWidth())));
                invalidate();
            }).withEndAction(() -> behind.setVisibility(menuShowing ? VISIBLE : INVISIBLE)).start();
        } else {
            above.setTranslationX(x);
        }
    }

    /**
     * No drag in this stand-in, so there is nothing to enable.
     */
    public void setSlidingEnabled(boolean enabled) {
    }

    public void setBehindOffset(int offset) {
        behindOffset = offset;
        requestLayout();
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset((int) getResources().getDimension(resId));
    }

    public void setShadowWidth(int width) {
        shadowWidth = width;
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId, null);
        invalidate();
    }

    public void setFadeDegree(float degree) {
        fadeDegree = degree;
    }

    /**
     * No drag in this stand-in, so the touch mode changes nothing.
     */
    public void setTouchModeAbove(int mode) {
    }

    public void setOnOpenListener(OnOpenListener listener) {
        onOpenListener = listener;
    }

    public void refresh() {
        requestLayout();
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int edge = (int) above.getTranslationX();
        if (shadow != null && edge > 0) {
            shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            shadow.draw(canvas);
        }
    }
}
