package com.quanotix.youmakeup;

import android.content.Context;
import android.widget.SeekBar;

/**
 * SeekBar that reports only the user's drags: onProgressChange while the thumb moves and
 * onProgressEnd on release. Positions set from code are not reported.
 */
public class ProgressSlider extends SeekBar {

    public interface ProgressSliderListener {
        void onProgressChange(int value);
        void onProgressEnd(int value);
    }

    private ProgressSliderListener listener;

    public ProgressSlider(Context context) {
        super(context);
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Code calls to setProgress, such as setNewProgress, arrive here with fromUser
                // false, so only drags reach the listener.
                if (fromUser && listener != null) {
                    listener.onProgressChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    // Fires on every release, even when the thumb did not move, and reports the
                    // position where it was let go.
                    listener.onProgressEnd(getProgress());
                }
            }
        });
    }

    public void setListener(ProgressSliderListener l) {
        listener = l;
    }

    /** Moves the thumb to value without telling the listener. */
    public void setNewProgress(int value) {
        // The change callback sees fromUser false for this call and drops it.
        setProgress(value);
    }
}
