/*
 * Shows a countdown overlay that ticks once a second through a Handler message. startTimer makes
 * the view visible and calls updateCount, which reports the count to the listener, shows it with a
 * grow-and-fade animation centred in previewArea, and posts message 1001 for a second later; the
 * handler answers with updateCount(count − 1). At zero the view hides and onFinished fires,
 * whereas stopTimer hides it and drops the pending message without calling the listener.
 */
package com.quanotix.youmakeup;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TimerView extends FrameLayout {

    public interface TimerListener {
        void onTick(int secondsRemain);
        void onFinished();
    }
    private TextView timerText;
    private int remainingSeconds = 0;
    private TimerListener listener;
    /**
     * Created with the view's thread, so ticks run on the UI thread.
     */
    private final Handler handler = new TickHandler();
    private final RectF previewArea = new RectF();
    private class TickHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what  == 1001) {
                updateCount(remainingSeconds - 1);
            }
        }
    }
    public TimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        timerText = (TextView) this.findViewById(R.id.timer_text);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout resets the preview area to this view's own bounds, in its own coordinates,
        // replacing any value from setPreviewArea.
        previewArea.set(0, 0, right - left, bottom - top);
    }

    /**
     * The count is above zero from startTimer until the last tick or stopTimer.
     */
    public boolean isRunning(){
        return remainingSeconds > 0;
    }
    public void setPreviewArea(RectF rc){
        previewArea.set(rc);
    }
    /**
     * startTimer(3) gives onTick with 3, 2, 1 and 0 one second apart, text 3, 2, 1, then
     * onFinished after the 0 tick.
     */
    private void updateCount(int count){
        remainingSeconds = count;
        if (listener != null)
            listener.onTick(remainingSeconds);
        if (remainingSeconds == 0) {
            setVisibility(View.GONE);
            if (listener != null)
                listener.onFinished();
        } else {
            timerText.setText(String.format(getResources().getConfiguration().locale, "%d", count));
            animateText();
            handler.sendEmptyMessageDelayed(1001, 1000);
        }
    }
    private void animateText(){
        // Uses the measured size, so the text is centred only after it has been laid out.
        int w = timerText.getMeasuredWidth();
        int h = timerText.getMeasuredHeight();
        timerText.setScaleX(1);
        timerText.setScaleY(1);
        timerText.setTranslationX(previewArea.centerX() - w/2);
        timerText.setTranslationY(previewArea.centerY() - h/2);
        timerText.setPivotX(w/2);
        timerText.setPivotY(h/2);
        timerText.setAlpha(1.0f);
        // Each tick restarts from scale 1 and full opacity, then grows to 2.5 times and fades out
        // over 800 ms, ending before the next tick.
        timerText.animate().scaleX(2.5f).scaleY(2.5f).alpha(0f).setDuration(800).start();
    }
    public void setTimerListener(TimerListener l){
        listener = l;
    }

    public void startTimer(int seconds){
        if(seconds <= 0)
            return;
        // Stopping first leaves only one chain of tick messages pending.
        if (isRunning())
            stopTimer();
        setVisibility(View.VISIBLE);
        updateCount(seconds);
    }
    public void stopTimer(){
        if (remainingSeconds > 0){
            remainingSeconds = 0;
            handler.removeMessages(1001);
            setVisibility(View.GONE);
        }
    }

}
