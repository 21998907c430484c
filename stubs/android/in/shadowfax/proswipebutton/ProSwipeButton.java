// Stand-in for in.shadowfax.proswipebutton.ProSwipeButton (the ProSwipeButton library, which the
// package registry does not serve). It is a stand-in written for this app, with only the members
// the app calls; it is not the library's code.
package in.shadowfax.proswipebutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A swipe-to-confirm button. While it is enabled, a touch that starts on the thumb at the left
 * end and is dragged past 80% of the width calls {@link OnSwipeListener#onSwipeConfirm()} once.
 * The button then stays confirmed, taking no more swipes, until {@link #showResultIcon} resets it.
 */
public class ProSwipeButton extends TextView {

    /** The swipe starts only in this left part of the width and confirms past CONFIRM_AT. */
    private static final float START_AREA = 0.2f, CONFIRM_AT = 0.8f;
    private static final long RESET_DELAY = 1000;

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSwipeListener onSwipeListener;
    private String text;
    private float thumbX = 0;
    private boolean dragging = false, confirmed = false;

    public interface OnSwipeListener {
        void onSwipeConfirm();
    }

    public ProSwipeButton(Context context) {
        this(context, null);
    }

    public ProSwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = getText().toString();
        setGravity(Gravity.CENTER);
        // The screens colour the track green, red or grey; a white label reads on each.
        setTextColor(Color.WHITE);
        thumbPaint.setColor(Color.argb(160, 255, 255, 255));
    }

    public void setText(String text) {
        this.text = text;
        super.setText(text);
    }

    public void setOnSwipeListener(OnSwipeListener onSwipeListener) {
        this.onSwipeListener = onSwipeListener;
    }

    /**
     * Replaces the text with a tick (isSuccess) or a cross. With shouldReset the button returns to
     * its text and takes swipes again after a second; without it, it stays as it is.
     */
    public void showResultIcon(boolean isSuccess, boolean shouldReset) {
        super.setText(isSuccess ? "\u2713" : "\u2717");
        if (shouldReset) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirmed = false;
                    thumbX = 0;
                    ProSwipeButton.super.setText(text);
                    invalidate();
                }
            }, RESET_DELAY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || confirmed) {
            return false;
        }
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (x > getWidth() * START_AREA) {
                    return false;
                }
                dragging = true;
                // Keeps a scrolling parent from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                thumbX = x;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return false;
                }
                thumbX = x;
                if (x >= getWidth() * CONFIRM_AT) {
                    dragging = false;
                    confirmed = true;
                    thumbX = getWidth();
                    if (onSwipeListener != null) {
                        onSwipeListener.onSwipeConfirm();
                    }
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // Let go short of the end: the thumb goes back to the start.
                    dragging = false;
                    thumbX = 0;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                thumbX = 0;
                invalidate();
                return true;
        }
        return false;
    }

    /**
     * The track takes the whole width it is offered, whatever the length of its text.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The thumb is a circle the height of the button, kept inside its width.
        float radius = getHeight() / 2f;
        float centerX = Math.max(radius, Math.min(thumbX, getWidth() - radius));
        canvas.drawCircle(centerX, radius, radius, thumbPaint);
        super.onDraw(canvas);
    }
}
