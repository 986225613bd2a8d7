package cn.m4399.operate.floatball;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import cn.m4399.operate.DeviceUtils;

/**
 * Register a callback to listen to the layout changes and the lifecycle of an activity.
 *
 * <p>The watcher {@link #unregister()}s itself when the activity is destroyed.
 */
class ActivityLayoutWatcher implements Application.ActivityLifecycleCallbacks, View.OnLayoutChangeListener {
    /**
     * Lifecycle callbacks are application-wide, so every handler below reacts only when the
     * event's activity is this one.
     */
    private final Activity activity;
    private final View contentView;

    private boolean registered;
    private boolean stopped;

    private WatcherCallback listener;

    interface SizeCallback {
        void onSizeChanged(int width, int height);
    }

    interface WatcherCallback extends SizeCallback {
        void setForeground(boolean foreground, boolean force);

        void onStart(Activity activity);

        void onStop(Activity activity);

        void onDestroy(Activity activity);
    }

    ActivityLayoutWatcher(Activity activity) {
        this.activity = activity;
        this.contentView = activity.findViewById(android.R.id.content);
        this.contentView.addOnLayoutChangeListener(this);
    }

    /**
     * Unregister the layout and lifecycle watchers.
     */
    void unregister() {
        // Repeated calls do nothing. The listener is cleared first, so no callback reaches it once
        // this returns.
        if (!registered) {
            return;
        }

        registered = false;
        listener = null;
        contentView.removeOnLayoutChangeListener(this);
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Register a layout changes watcher to know when the layout of this activity is changed.
     *
     * @param callback the callback to receive the size of the current layout and lifecycle events
     */
    void register(WatcherCallback callback) {
        // A second register keeps the first callback. unregister must run before a different
        // callback can be set.
        if (registered) {
            return;
        }
        this.listener = callback;
        registered = true;
        contentView.addOnLayoutChangeListener(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (listener != null && activity == this.activity) {
            // onDestroy is delivered before unregister, because unregister clears the listener.
            listener.onDestroy(activity);
            unregister();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Another activity came to the foreground after the watched one was stopped.
        if (stopped) {
            // Fires at most once per stop. stopped is cleared here and set again only in
            // onActivityStopped, and a resume of the watched activity itself leaves it set.
            if (listener != null && activity != this.activity) {
                stopped = false;
                listener.setForeground(true, true);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (listener != null && activity == this.activity) {
            listener.onStart(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (listener != null && activity == this.activity) {
            // Foreground is dropped before stopped is set, so a later resume of another activity
            // can force it back.
            listener.setForeground(false, true);
            stopped = true;
            listener.onStop(activity);
        }
    }

    @Override
    public void onLayoutChange(View view, int l, int t, int r, int b, int ol, int ot, int or,
                               int ob) {
        // Layout passes while the activity is finishing are ignored.
        if (listener != null && !activity.isFinishing()) {
            // When getOrientation() is 0 the real width and height are passed. Otherwise the right
            // and bottom edges are passed, so a left offset stays in the width: l=80, r=1920
            // reports 1920, not 1840.
            if (DeviceUtils.getOrientation() == 0) {
                listener.onSizeChanged(r - l, b - t);
            } else {
                listener.onSizeChanged(r, b);
            }
        }
    }
}
