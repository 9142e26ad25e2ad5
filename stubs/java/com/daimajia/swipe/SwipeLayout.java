// Stands in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout), which Maven does not serve.
// Written from the app's calls: the last child is the row's surface; dragging it to the left
// slides it aside and reveals the view added for the right edge underneath. Drags work only while
// swiping is enabled; close() always works.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public enum Status { Close, Middle, Open }

    /** LayDown: the revealed view lies still while the surface slides off it. */
    public enum ShowMode { LayDown }

    public enum DragEdge { Right }

    public interface SwipeListener {
        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private View rightView;
    private boolean swipeEnabled = true;
    /** How far the surface is slid to the left: 0 closed, the right view's width open. */
    private int offset;
    private Status notifiedStatus = Status.Close;
    private ValueAnimator animator;
    private float downX;
    private int downOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /** Makes child the view revealed when the surface is slid away from edge. */
    public void addDrag(DragEdge edge, View child) {
        rightView = child;
        applyOffset();
    }

    /** LayDown is the only mode, and the one this layout draws. */
    public void setShowMode(ShowMode mode) {
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public Status getOpenStatus() {
        if (offset == 0) return Status.Close;
        return offset >= revealWidth() ? Status.Open : Status.Middle;
    }

    public void close() {
        close(true, true);
    }

    public void close(boolean smooth, boolean notify) {
        slideTo(0, smooth, notify);
    }

    private int revealWidth() {
        return rightView == null ? 0 : rightView.getWidth();
    }

    private View surface() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    private void slideTo(int target, boolean smooth, final boolean notify) {
        if (animator != null) animator.cancel();
        if (!smooth || target == offset) {
            setOffset(target, notify);
            return;
        }
        animator = ValueAnimator.ofInt(offset, target).setDuration(200);
        animator.addUpdateListener(a -> setOffset((Integer) a.getAnimatedValue(), notify));
        animator.start();
    }

    private void setOffset(int value, boolean notify) {
        offset = Math.max(0, Math.min(value, revealWidth()));
        applyOffset();
        Status status = getOpenStatus();
        if (status == Status.Middle || status == notifiedStatus) return;
        notifiedStatus = status;
        if (!notify) return;
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (status == Status.Open) listener.onOpen(this);
            else listener.onClose(this);
        }
    }

    private void applyOffset() {
        View surface = surface();
        if (surface != null && surface != rightView) surface.setTranslationX(-offset);
        // Views under the surface show only while they are being revealed.
        for (int i = 0; i < getChildCount() - 1; i++) {
            View child = getChildAt(i);
            child.setVisibility(offset > 0 && child == rightView ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        offset = Math.min(offset, revealWidth());
        applyOffset();
    }

    private boolean canDrag() {
        return swipeEnabled && rightView != null;
    }

    /** Follows a horizontal drag; returns whether one is under way. */
    private boolean trackDrag(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downOffset = offset;
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                    if (animator != null) animator.cancel();
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) setOffset(downOffset + (int) (downX - ev.getX()), true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    slideTo(offset > revealWidth() / 2 ? revealWidth() : 0, true, true);
                    return true;
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canDrag() && trackDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canDrag()) return super.onTouchEvent(ev);
        boolean wasDragging = dragging;
        if (trackDrag(ev) || wasDragging) {
            if (!wasDragging) {
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        super.onTouchEvent(ev);
        return true;
    }
}
