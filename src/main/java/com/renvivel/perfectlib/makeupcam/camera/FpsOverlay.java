/*
 * Shows a small text label with the current frames-per-second value on top of a view. show adds a
 * TextView, wrapping the target in a FrameLayout when the target is not one, and starts a Timer.
 * Every 500 ms an FpsUpdateTask posts updateTask to the main-thread handler, and updateTask
 * renders whatever value setFps last stored. hide removes the label and cancels the timer, after
 * which show can attach it again.
 */
package com.renvivel.perfectlib.makeupcam.camera;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Timer;

public final class FpsOverlay
{
    /*========================================================
       Methods
     =======================================================*/
    @NonNull
    public static ViewGroup getActivityContentView(final View view)
    {
        Context context = view.getContext();
        // Walks down the ContextWrapper chain until an Activity appears; a context that is neither
        // an Activity nor a wrapper ends the loop and leads to the exception.
        while (context instanceof ContextWrapper)
        {
            if (context instanceof Activity)
                return (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new IllegalStateException("View is not attached to an Activity");
    }

    /*========================================================
       Members
     =======================================================*/
    final Handler handler = new Handler(Looper.getMainLooper());
    private float fps = 0;
    @Nullable
    private TextView fpsView;
    /**
     * Stops show from adding a second label and timer while one is active; hide clears it.
     */
    private boolean attached = false;
    private Timer timer;
    /**
     * Posted through the main-looper handler, so the label is only touched on the UI thread and
     * not on the Timer's thread; reading fpsView once means the null check and setText see the
     * same view.
     */
    final Runnable updateTask = () ->
    {
        final TextView view = fpsView;
        if (view != null)
            view.setText(String.format("FPS: %.1f", fps));
    };

    public final void hide()
    {
        attached = false;

        final TextView view = fpsView;
        if (view != null)
        {
            final ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(fpsView);
            fpsView = null;
        }
        final Timer currentTimer = timer;
        if (currentTimer != null)
        {
            currentTimer.cancel();
            timer = null;
        }
    }

    public final void setFps(float fps)
    {
        this.fps = fps;
    }

    public final void show(@NonNull ViewGroup parent)
    {
        if (attached)
            return;

        attached = true;

        final Context context = parent.getContext();

        fpsView = new TextView(context);
        fpsView.setTextColor(Color.WHITE);
        fpsView.setBackgroundColor(Color.BLACK);
        fpsView.setTextSize(14f);
        fpsView.setGravity(Gravity.CENTER);
        fpsView.setText("FPS: 0.0");

        final FrameLayout.LayoutParams overlayLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);

        // The margin is in pixels and places the label 50 px below the parent's top edge.
        overlayLayoutParams.topMargin = 50;

        if (parent instanceof FrameLayout)
        {
            parent.addView(fpsView, overlayLayoutParams);
        }
        else
        {
            // wrap the parent in a FrameLayout so the overlay can sit on top of it
            FrameLayout previewParent = new FrameLayout(context);
            // The parent must already sit in a ViewGroup. Its slot index is read before removal,
            // so the wrapper takes the same position with the same layout params.
            final ViewGroup grandParent = (ViewGroup) parent.getParent();
            final int index = grandParent.indexOfChild(parent);
            // A view can have only one parent, so it is detached before it is added to the
            // wrapper.
            grandParent.removeView(parent);
            grandParent.addView(previewParent, index, parent.getLayoutParams());

            previewParent.addView(parent);

            // Added after the wrapped parent, so the label draws on top of it.
            previewParent.addView(fpsView, overlayLayoutParams);
        }

        timer = new Timer();
        //start update FPS
        final long updateIntervalMillis = 1 * 500;
        // The first update runs immediately and then every 500 ms on the Timer's own thread.
        timer.scheduleAtFixedRate(new FpsUpdateTask(this), 0, updateIntervalMillis);
    }
}
