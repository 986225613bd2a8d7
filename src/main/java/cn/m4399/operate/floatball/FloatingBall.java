/*
 * Shows queued popup contents one at a time in a window added through WindowManager, pointing at a
 * ball on screen. enqueue wraps and measures the content, then shows it as the model at once if no
 * countdown runs, or queues it otherwise. The caller then calls showAt with the ball's position,
 * which picks the bubble's side, places the window, and adds or moves it. A five-second HideTimer,
 * the close icon or a tap on the count hint moves on through onNext, which reuses the last ball
 * position; an empty queue removes the window. Screen size comes from the constructor and from
 * onSizeChanged.
 */
package cn.m4399.operate.floatball;

import android.content.Context;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.util.Pair;
import android.view.WindowManager;

import cn.m4399.operate.AppCore;
import cn.m4399.operate.DeviceUtils;
import cn.m4399.operate.provider.Session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class FloatingBall extends BallView implements ActivityLayoutWatcher.SizeCallback {
    private int screenWidth;
    private int screenHeight;
    /**
     * The last ball position and size, kept so onNext can reposition the window for the next item.
     */
    private int lastX;
    private int lastY;
    private int size;

    private final WindowManager.LayoutParams params;
    private final WindowManager windowManager;
    /**
     * Items waiting behind the shown model, oldest first; their number is the count the hint
     * displays.
     */
    private final List<PendingBall> pending = new ArrayList<>();
    private final HideTimer hideTimer = new HideTimer();

    private boolean attached;

    FloatingBall(Context context) {
        super(context, BallView.builderFor(context).getStyle());

        this.params = WindowParams.create(context);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Pair<Integer, Integer> screenSize = WindowParams.screenSize(context);
        screenWidth = screenSize.first;
        screenHeight = screenSize.second;
    }

    /**
     * Checked top, bottom, right, left, so near a corner the vertical edge wins. The result places
     * the bubble relative to the ball: EDGE_T2B below, EDGE_B2T above, EDGE_R2L to its left,
     * EDGE_L2R to its right.
     */
    private int computeEdge(int focusX, int focusY, int size) {
        int edge;
        if (focusY <= size) {
            edge = EDGE_T2B;
        } else if (focusY >= screenHeight - size) {
            edge = EDGE_B2T;
        } else if (focusX >= screenWidth - size) {
            edge = EDGE_R2L;
        } else {
            edge = EDGE_L2R;
        }
        return edge;
    }

    /**
     * Side edges center the window vertically on the ball. Top and bottom edges center it
     * horizontally unless that would cross a screen side; then the window is pinned to that side
     * and the arrow ratio shifts so the tip stays at the ball. Example: a screen of 1080, width
     * 600 and ball center 1000 give x = 480 and ratio 1 - 80/600 ≈ 0.867, which puts the tip at
     * 480 + 520 = 1000.
     */
    void showAt(int focusX, int focusY, int size) {
        if (model == null) {
            return;
        }

        // minX is the left inset in a non-zero orientation, unless the config ignores insets; the
        // window is later kept right of it.
        int minX = 0;
        if (DeviceUtils.getOrientation() != 0 &&
                !AppCore.getInstance().getConfig().ignoresInset()) {
            minX = DeviceUtils.getLeftInset(Session.getInstance().getActivity());
        }

        lastX = focusX;
        lastY = focusY;
        this.size = size;
        // Initial position of float window.
        int offset = size + 5;
        int edge = computeEdge(focusX, focusY, offset);
        int arrowSize = style.dimens.arrowSize;
        int width = style.dimens.width;
        int height = measureHeight();
        if (edge == EDGE_L2R) {
            layout.setRatio(0.5f, 0.5f);
            params.x = focusX + size;
            params.y = focusY + size / 2 - height / 2;
        } else if (edge == EDGE_R2L) {
            layout.setRatio(0.5f, 0.5f);
            params.x = focusX - width;
            params.y = focusY + size / 2 - height / 2;
        } else if (edge == EDGE_T2B) {
            if (focusX + size / 2 < width / 2 + minX) {
                // The tip is placed at the ball center measured from minX, because x is later
                // clamped to minX, but no closer than 1.5 arrowSize to the box corner.
                if (focusX + size / 2 - minX < arrowSize * 3 / 2.0f) {
                    layout.setRatio(arrowSize * 3 / 2.0f / width, 0);
                } else {
                    layout.setRatio((focusX + size / 2 - minX) * 1.0f / width, 0);
                }
                params.x = 0;
            } else if (focusX + size / 2 > screenWidth - width / 2) {
                float ratio = 1 - ((screenWidth - (focusX + size / 2)) * 1.0f / width);
                layout.setRatio(ratio, ratio);
                params.x = screenWidth - width;
            } else {
                layout.setRatio(0.5f, 0.5f);
                params.x = focusX + size / 2 - width / 2;
            }
            params.y = focusY + size;
        } else {
            if (focusX + size / 2 < width / 2 + minX) {
                if (focusX + size / 2 - minX < arrowSize * 3 / 2.0f) {
                    layout.setRatio(arrowSize * 3 / 2.0f / width, 0);
                } else {
                    layout.setRatio((focusX + size / 2 - minX) * 1.0f / width, 0);
                }
                params.x = 0;
            } else if (focusX + size / 2 > screenWidth - width / 2) {
                float ratio = 1 - ((screenWidth - (focusX + size / 2)) * 1.0f / width);
                layout.setRatio(ratio, ratio);
                params.x = screenWidth - width;
            } else {
                layout.setRatio(0.5f, 0.5f);
                params.x = focusX + size / 2 - width / 2;
            }
            params.y = focusY - height;
        }
        layout.setGravity(edge, arrowSize);
        // Adjust the window left not showing completely in the horizontal and vertical screen.
        if (params.x < minX) {
            params.x = minX;
        }

        requestLayout();
        // The first call adds the window and later calls move it; after a failed add the next call
        // tries to add it again. Failures are printed and not rethrown.
        if (!attached) {
            try {
                windowManager.addView(this, params);
                attached = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Body paint is set before layoutLines because wrapping measures with it. Content only becomes
     * the model here; showAt must still be called to display it.
     */
    void enqueue(BallPopup.BallContent content, BallPopup.BallListener callback) {
        if (content == null) {
            return;
        }

        // Recalculate layouts.
        PendingBall ball = new PendingBall(content, callback);
        applyTitlePaint();
        layoutHint(content, style.dimens);
        applyBodyPaint();
        layoutLines(content, paint, style.dimens);
        if (hideTimer.isIdle()) {
            setActionListener(callback);
            model = content;
            hideTimer.startCountdown();
        } else {
            pending.add(ball);
        }
    }

    /**
     * Unlike hideNow, this leaves the window attached.
     */
    void clearAll() {
        model = null;
        hideTimer.stopCountdown();
        pending.clear();
    }

    void hideNow() {
        model = null;
        hideTimer.stopCountdown();
        pending.clear();
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    int getCount() {
        int count = 0;
        for (@SuppressWarnings("unused") PendingBall it : pending) {
            count++;
        }
        return count;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    @Override
    void onClose(boolean click) {
        super.onClose(click);

        // Closing a sticky item also drops queued non-sticky ones, so only sticky items can
        // follow.
        if (model.sticky) {
            Iterator<PendingBall> iterator = pending.iterator();
            while (iterator.hasNext()) {
                if (!iterator.next().model.sticky) {
                    iterator.remove();
                }
            }
        }
        onNext(false);
    }

    @Override
    boolean isDone() {
        // True for non-sticky items or an empty queue, which removes the count hint row from both
        // height and drawing.
        return !model.sticky || !hasNext();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    boolean hasNext() {
        return getCount() > 0;
    }

    @Override
    void onNext(boolean click) {
        super.onNext(click);

        if (pending.isEmpty()) {
            hideNow();
            return;
        }

        // Takes the oldest item, repositions the window for its new height, and restarts the
        // five-second countdown from the start.
        PendingBall ball = pending.get(0);
        pending.remove(0);
        model = ball.model;
        setActionListener(ball.callback);
        showAt(lastX, lastY, size);
        hideTimer.stopCountdown();
        hideTimer.startCountdown();
        invalidate();
    }

    final class PendingBall {
        BallPopup.BallContent model;
        BallPopup.BallListener callback;

        PendingBall(BallPopup.BallContent model, BallPopup.BallListener callback) {
            this.model = model;
            this.callback = callback;
        }
    }

    private class HideTimer extends CountDownTimer {
        /**
         * True when no countdown runs; only then does enqueue show content directly.
         */
        private boolean idle = true;

        HideTimer() {
            // Five seconds in total, ticking each second; the ticks do nothing.
            super(5 * 1000, 1000);
        }

        void startCountdown() {
            idle = false;
            start();
        }

        void stopCountdown() {
            idle = true;
            cancel();
        }

        boolean isIdle() {
            return idle;
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // idle is set first, and onNext starts the timer again if another item waits.
            idle = true;
            onNext(false);
        }
    }
}
