// Stand-in for Ramotion's FluidSlider (com.ramotion.fluidslider): a bar with a round bubble that
// a drag moves; position runs 0..1, and its listener hears every change, dragged or set.
package com.ramotion.fluidslider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class FluidSlider extends View {
    // The bar's height in dp.
    public enum Size {
        NORMAL(56),
        SMALL(40);

        private final float value;

        Size(float value) {
            this.value = value;
        }

        public float getValue() { return value; }
    }

    private final float barHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private float position = 0.5f;
    private String bubbleText;
    private String startText = "0";
    private String endText = "100";
    private int colorBar = Color.parseColor("#6168E7");
    private int colorBubble = Color.WHITE;
    private int colorBarText = Color.WHITE;
    private int colorBubbleText = Color.BLACK;
    private Function1<Float, Unit> positionListener;
    private Function0<Unit> beginTrackingListener;
    private Function0<Unit> endTrackingListener;

    public FluidSlider(Context context, Size size) {
        super(context);
        barHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size.getValue(), getResources().getDisplayMetrics());
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(barHeight * 0.4f);
    }

    public float getPosition() { return position; }

    public void setPosition(float position) {
        this.position = Math.max(0f, Math.min(1f, position));
        invalidate();
        if (positionListener != null) {
            positionListener.invoke(this.position);
        }
    }

    public String getBubbleText() { return bubbleText; }
    public void setBubbleText(String text) { bubbleText = text; invalidate(); }
    public String getStartText() { return startText; }
    public void setStartText(String text) { startText = text; invalidate(); }
    public String getEndText() { return endText; }
    public void setEndText(String text) { endText = text; invalidate(); }
    public int getColorBar() { return colorBar; }
    public void setColorBar(int color) { colorBar = color; invalidate(); }
    public int getColorBubble() { return colorBubble; }
    public void setColorBubble(int color) { colorBubble = color; invalidate(); }
    public int getColorBarText() { return colorBarText; }
    public void setColorBarText(int color) { colorBarText = color; invalidate(); }
    public int getColorBubbleText() { return colorBubbleText; }
    public void setColorBubbleText(int color) { colorBubbleText = color; invalidate(); }
    public Function1<Float, Unit> getPositionListener() { return positionListener; }
    public void setPositionListener(Function1<Float, Unit> listener) { positionListener = listener; }
    public Function0<Unit> getBeginTrackingListener() { return beginTrackingListener; }
    public void setBeginTrackingListener(Function0<Unit> listener) { beginTrackingListener = listener; }
    public Function0<Unit> getEndTrackingListener() { return endTrackingListener; }
    public void setEndTrackingListener(Function0<Unit> listener) { endTrackingListener = listener; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) Math.ceil(barHeight), heightMeasureSpec));
    }

    /**
     * The bubble is a plain circle drawn inside the bar and never animates, whereas Ramotion's
     * slider lifts it above the bar in a fluid, animated shape while it is dragged.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float textY = h / 2 - (paint.descent() + paint.ascent()) / 2;
        rect.set(0, 0, getWidth(), h);
        paint.setColor(colorBar);
        canvas.drawRoundRect(rect, h / 4, h / 4, paint);
        paint.setColor(colorBarText);
        canvas.drawText(startText == null ? "" : startText, h / 2, textY, paint);
        canvas.drawText(endText == null ? "" : endText, getWidth() - h / 2, textY, paint);
        float cx = h / 2 + position * (getWidth() - h);
        paint.setColor(colorBubble);
        canvas.drawCircle(cx, h / 2, h * 0.4f, paint);
        paint.setColor(colorBubbleText);
        canvas.drawText(bubbleText == null ? "" : bubbleText, cx, textY, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (beginTrackingListener != null) {
                    beginTrackingListener.invoke();
                }
                setPosition((event.getX() - getHeight() / 2f) / Math.max(1f, getWidth() - getHeight()));
                return true;
            case MotionEvent.ACTION_MOVE:
                setPosition((event.getX() - getHeight() / 2f) / Math.max(1f, getWidth() - getHeight()));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (endTrackingListener != null) {
                    endTrackingListener.invoke();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
