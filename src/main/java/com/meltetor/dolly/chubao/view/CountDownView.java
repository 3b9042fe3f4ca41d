/*
 * Draws a circular countdown: a filled disc, a full ring in the end colour, a shrinking arc in the
 * border colour, and the remaining seconds centred as text. start drives it with a linear 0-to-1
 * ValueAnimator that lasts countdownTime seconds. On each frame it stores the fraction in
 * drgeePercent, recomputes the seconds left, rewrites progressDesc and redraws. onDraw needs
 * progressDesc, which only setCountdownTime or a running animation sets. When the seconds reach
 * zero, the text switches to a finish message and the listener is told once, provided
 * setCountdownTime was called.
 */
package com.meltetor.dolly.chubao.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.concurrent.TimeUnit;

import rx.Observable;

/**
 * 倒计时自定义圆形进度条
 */

public class CountDownView extends View {
    private static final String TAG = CountDownView.class.getSimpleName();

    Observable ob;
    private static final int BACKGROUND_COLOR = 0x50555555;
    private static final float BORDER_WIDTH = 1;
    private static final int BORDER_COLOR = 0xff6adbfe;
    private static final int TEXT_COLOR = 0xffffffff;
    private static final float TEXT_SIZE = 16f;
    private static final String TEXT = "20";

    private Paint circlePaint;
    private Paint mTextDescPaint;

    private int viewSize;

    private StaticLayout staticLayout;

    private String progressDesc;
    private float drgeePercent;

    private float progress = 0;
    private int countdownTime = 20;

    private TextPaint textPaint;

    private Paint borderPaint;
    private Paint borderEndPaint;

    private int backgroundColor = BACKGROUND_COLOR;
    private float borderWidth = BORDER_WIDTH;
    private int borderColor = BORDER_COLOR;
    private int borderEndColor = BORDER_COLOR;

    private String text = TEXT;
    private float textSize = TEXT_SIZE;
    private int textColor = TEXT_COLOR;
    private CountDownTimerListener listener;

    private boolean isover = true;
    ValueAnimator valA;

    public CountDownView(Context context) {
        this(context, null);
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private void init() {
        ob = Observable.interval(0, 1, TimeUnit.SECONDS);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        circlePaint.setColor(backgroundColor);
        circlePaint.setStyle(Paint.Style.FILL);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);

        borderEndPaint = new Paint();
        borderEndPaint.setAntiAlias(true);
        borderEndPaint.setDither(true);
        borderEndPaint.setColor(borderEndColor);
        borderEndPaint.setStrokeWidth(borderWidth);
        borderEndPaint.setStyle(Paint.Style.STROKE);

        mTextDescPaint = creatPaint(textColor, textSize, Paint.Style.FILL, 0);
        // The layout width is the measured width of the first half of the text, rounded up: for
        // "20", (2+1)/2 gives one character, "2". onMeasure uses this layout's size as the
        // fallback.
        int mTextWidth = (int) textPaint.measureText(text.substring(0, (text.length() + 1) / 2));
        staticLayout = new StaticLayout(text, textPaint, mTextWidth, Layout.Alignment.ALIGN_NORMAL,
                1.0F, 0.0F, false);


    }

    /**
     * Builds the paint that draws the progress text. Each animation frame replaces the text size
     * set here.
     */
    private Paint creatPaint(int textColor, float textSize, Paint.Style style, int width) {
        Paint mTextDescPaint = new Paint();
        mTextDescPaint.setColor(textColor);
        mTextDescPaint.setAntiAlias(true);
        mTextDescPaint.setStrokeWidth(width);
        mTextDescPaint.setDither(true);
        mTextDescPaint.setTextSize(textSize);
        mTextDescPaint.setStyle(style);
        mTextDescPaint.setStrokeCap(Paint.Cap.ROUND);
        mTextDescPaint.setStrokeJoin(Paint.Join.ROUND);
        return mTextDescPaint;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Any mode other than EXACTLY, including AT_MOST, takes the text layout's size rather than
        // the parent's limit.
        if (widthMode != MeasureSpec.EXACTLY) {
            widthSize = staticLayout.getWidth();
        }

        if (heightMode != MeasureSpec.EXACTLY) {
            heightSize = staticLayout.getHeight();
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = this.getMeasuredWidth();
        int h = this.getMeasuredHeight();
        // r is the smaller side, so the circle fits inside the view. For example, 100x60 gives
        // r=60, radius 30, centred at (50,30).
        int r = (w < h ? w : h);

        canvas.drawCircle(w / 2, h / 2, r / 2, circlePaint);

        RectF rectF = null;
        // The arc bounds are a square of side r centred on the longer axis, inset by half the
        // stroke width so the stroke stays inside the view. For 100x60 with width 1 they are left
        // 20.5, top 0.5, right 79.5, bottom 59.5.
        if (w > h) {
            rectF = new RectF(w / 2 - r / 2 + borderWidth / 2, 0 + borderWidth / 2, w / 2 + r / 2 - borderWidth / 2, h - borderWidth / 2);
        } else {
            rectF = new RectF(0 + borderWidth / 2, h / 2 - r / 2 + borderWidth / 2, w - borderWidth / 2, h / 2 - borderWidth / 2 + r / 2);
        }

        // The end-colour ring is drawn in full first. The border-colour arc then covers the
        // remaining fraction clockwise from the top, so at drgeePercent 0.25 it sweeps 270
        // degrees.
        canvas.drawArc(rectF, -90, 360, false, borderEndPaint);
        canvas.drawArc(rectF, -90, 360 * (1 - drgeePercent), false, borderPaint);

        drawProgressText(progressDesc, canvas);
    }

    boolean isSet = false;

    /**
     * isSet gates the finish callback in start. The description uses the same format the animation
     * writes each frame.
     */
    public void setCountdownTime(int countdownTime) {
        this.countdownTime = countdownTime;
        isSet = true;
        progressDesc = countdownTime + "’";
    }

    public int getCountdownTime() {
        return countdownTime;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewSize = w - h < 0 ? w : h;
    }

    private void drawProgressText(String progressDesc, Canvas canvas) {
        float progressDescWidth = mTextDescPaint.measureText(progressDesc);
        // Centres the text horizontally. The baseline sits below the centre by half of (ascent
        // magnitude minus descent), which puts the middle of the glyphs on the view's centre.
        float positionX = (getWidth() - progressDescWidth) / 2;
        Paint.FontMetrics fm = mTextDescPaint.getFontMetrics();
        float positionY = getHeight() / 2 + (Math.abs(fm.ascent) - fm.descent) / 2;
        canvas.drawText(progressDesc, positionX, positionY, mTextDescPaint);
    }

    public void start() {
        // Captures the starting total, because each frame overwrites countdownTime and computes
        // the seconds left against this value.
        int totoaltime = countdownTime;
        if (listener != null) {
            listener.onStartCount();
        }
        valA = getValA(countdownTime * 1000);
        valA.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Scoped to one animation, so onFinishCount fires once, even though every frame after
            // the count reaches 0 takes that branch.
            private boolean finishNotified = false;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

                drgeePercent = Float.valueOf(valA.getAnimatedValue().toString());
                // Rounds to nearest: with 20 s and fraction 0.48, 0.52*20 = 10.4 gives 10. The
                // count reaches 0 once the fraction hits 0.975, that is, for the last half second.
                countdownTime = (int) Math.rint((1 - drgeePercent) * totoaltime);
                if (countdownTime == 0) {
                    progressDesc = "时间到";
                    // Text sizes are dp multiplied by screen density, smaller for the finish
                    // message than for the seconds.
                    mTextDescPaint.setTextSize(10 * getResources().getDisplayMetrics().density);
                    if (listener != null && isSet && !finishNotified) {
                        finishNotified = true;
                        listener.onFinishCount();
                    }
                } else {
                    progressDesc = countdownTime + "’";
                    mTextDescPaint.setTextSize(18 * getResources().getDisplayMetrics().density);
                }
                invalidate();
            }
        });
        valA.start();
        // Runs on normal end and on cancel. The view becomes clickable only if seconds remain, so
        // a run cancelled early is left clickable.
        valA.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (countdownTime > 0) {
                    setClickable(true);
                } else {
                    setClickable(false);
                }
            }
        });

    }

    public void end() {
        valA.cancel();
    }


    /**
     * The animator runs once over time milliseconds, and the linear interpolator keeps the arc and
     * the seconds moving at a constant rate.
     */
    private ValueAnimator getValA(long time) {
        // 创建一个从0到1的值动画，通过不断更新的值来刷新界面
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        // 动画时长
        animator.setDuration(time);
        // 线性插入器
        animator.setInterpolator(new LinearInterpolator());

        // 重复次数
        animator.setRepeatCount(0);
        return animator;
    }

    public void setCountDownTimerListener(CountDownTimerListener listener) {
        this.listener = listener;
    }

    /**
     * onStartCount fires synchronously at the top of start, before the animator is created.
     */
    public interface CountDownTimerListener {
        void onStartCount();

        void onFinishCount();
    }

    public interface OnCountDownFinishListener {
        void countDownFinished();
    }
}
