/*
 * Runs as a bound Android service that shows a full-width translucent overlay window above other
 * apps and lets other processes drive it through ISlice. onBind hands out a SliceProxy, whose
 * calls arrive on binder threads and are moved to the main thread through handler or the overlay's
 * view.post before they touch views. showFloatWindow inflates the layout, indexes the cell views
 * by their text, starts a per-frame clock in msView and sets showing. hideFloatWindow removes the
 * window and clears showing, which stops the clock and turns pending updates into no-ops. Cell,
 * route and bounds updates are dropped until a first show has created overlayView.
 */
package com.meituan.android.common.weaver.dev.debugcenter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.meituan.android.common.weaver.dev.R;
import com.meituan.android.common.weaver.impl.utils.ScreenUtils;
import com.sankuai.common.utils.ColorUtils;

public class SliceService extends Service {
    public Handler handler;
    public View overlayView;
    public TextView msView;
    public TextView routeView;
    /**
     * Slot i belongs to bit i of the mask in highlightGrids; cells absent from the layout stay
     * null and are skipped there.
     */
    public final TextView[] gridViews = new TextView[18];
    /**
     * Guards against adding the window twice, and once cleared it stops the clock callbacks and
     * makes queued updates do nothing.
     */
    public boolean showing = false;
    public final int gridColor = ColorUtils.parseColor("", Color.GREEN);
    /**
     * Writes the wall-clock milliseconds into msView and re-posts itself on that view for as long
     * as showing holds.
     */
    public final Runnable timeUpdater = new Runnable() {
        public void run() {
            if (SliceService.this.showing && SliceService.this.msView != null) {
                SliceService.this.msView.setText(System.currentTimeMillis() + "");
                SliceService.this.msView.post(this);
            }
        }
    };
    /**
     * Writes the wall-clock milliseconds on every frame and re-registers itself; once showing is
     * false it stops re-registering, so the loop ends.
     */
    public final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        public void doFrame(long frameTimeNanos) {
            if (SliceService.this.showing && SliceService.this.msView != null) {
                SliceService.this.msView.setText(System.currentTimeMillis() + "");
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    public class SliceProxy extends ISlice.Stub {
        private SliceProxy() {
        }

        /**
         * Runs on a binder thread, so the view work is posted; if no overlay has been created yet
         * the update is dropped, and showing is re-checked on the main thread because a hide may
         * run before the post.
         */
        public void updateGrids(final int mask) throws RemoteException {
            System.out.println("update: " + mask);
            View view = SliceService.this.overlayView;
            if (view != null) {
                view.post(new Runnable() {
                    public void run() {
                        if (SliceService.this.showing) {
                            SliceService.this.highlightGrids(mask);
                        }
                    }
                });
            }
        }

        public void updateStartEvent(final long time) throws RemoteException {
            TextView view = SliceService.this.routeView;
            if (view != null) {
                view.post(new Runnable() {
                    public void run() {
                        if (SliceService.this.showing && SliceService.this.routeView != null) {
                            // No bit is set in 0, so every cell's highlight is cleared whenever a
                            // new time value arrives.
                            SliceService.this.routeView.setText(time + "");
                            SliceService.this.highlightGrids(0);
                        }
                    }
                });
            }
        }

        public void hide() throws RemoteException {
            // Posted through handler rather than a view, so show and hide work even before
            // overlayView exists.
            SliceService.this.handler.post(new Runnable() {
                public void run() {
                    SliceService.this.hideFloatWindow();
                }
            });
        }

        public void show() throws RemoteException {
            SliceService.this.handler.post(new Runnable() {
                public void run() {
                    SliceService.this.showFloatWindow();
                }
            });
        }

        public void update18Grids(int left, int top, int right, int bottom) throws RemoteException {
            // updateWindowBounds does its own posting to the main thread.
            SliceService.this.updateWindowBounds(left, top, right, bottom);
        }
    }

    public void onCreate() {
        super.onCreate();
        this.handler = new Handler();
    }

    public void onDestroy() {
        // Removes the overlay so that no window stays attached after the service is destroyed.
        hideFloatWindow();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        // Each bind gets a new SliceProxy, but all of them act on this one service's views and
        // flags.
        return new SliceProxy();
    }

    public final void showFloatWindow() {
        System.out.println("LDK: 开始显示悬浮窗");
        // A repeated show returns here, so only one overlay window is ever added.
        if (this.showing) {
            return;
        }
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // From Android O onward, overlays must use TYPE_APPLICATION_OVERLAY; earlier versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.flags = 1848;
        layoutParams.systemUiVisibility = 4102;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.alpha = 0.8f;
        // The screen height minus the status bar height, e.g. 2400 and 80 give 2320.
        layoutParams.height = ScreenUtils.getScreenHeight(this) - ScreenUtils.getStatusBarHeight(this);
        layoutParams.y = 0;
        View overlay = LayoutInflater.from(this).inflate(R.layout.slice, null);
        this.overlayView = overlay;
        ViewGroup grids = overlay.findViewById(R.id.weaver_grids);
        // Each grid cell's text holds its 1-based index
        for (int i = 0; i < grids.getChildCount(); i++) {
            View row = grids.getChildAt(i);
            // Only direct LinearLayout children of the grid container are scanned, one level deep.
            if (row instanceof LinearLayout) {
                for (int j = 0; j < ((LinearLayout) row).getChildCount(); j++) {
                    View cell = ((LinearLayout) row).getChildAt(j);
                    if (cell instanceof TextView) {
                        TextView textView = (TextView) cell;
                        // A cell reading "7" lands in slot 6; text that is not a number throws
                        // NumberFormatException, and a number outside 1 to 18 throws
                        // ArrayIndexOutOfBoundsException.
                        this.gridViews[Integer.parseInt(textView.getText().toString()) - 1] = textView;
                    }
                }
            }
        }
        this.msView = overlay.findViewById(R.id.weaver_ms);
        this.routeView = overlay.findViewById(R.id.weaver_route);
        // The first frame callback runs after this method returns on the main thread, by which
        // time showing is already true.
        Choreographer.getInstance().postFrameCallback(this.frameCallback);
        windowManager.addView(overlay, layoutParams);
        this.showing = true;
    }

    public final void hideFloatWindow() {
        if (!this.showing) {
            return;
        }
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        View view = this.overlayView;
        // Only removes the view when it is still attached, since removing a detached view makes
        // WindowManager throw.
        if (view != null && view.getParent() != null) {
            windowManager.removeView(this.overlayView);
        }
        this.showing = false;
    }

    public final void highlightGrids(int mask) {
        for (int i = 0; i < 18; i++) {
            TextView textView = this.gridViews[i];
            if (textView != null) {
                // Example: mask 5 (binary 101) colours cells 1 and 3 (slots 0 and 2) and clears
                // the other sixteen; bits 18 and above are ignored.
                if ((mask & (1 << i)) != 0) {
                    textView.setBackgroundColor(this.gridColor);
                } else {
                    textView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
    }

    public final void updateWindowBounds(final int left, final int top, final int right, final int bottom) {
        View view = this.overlayView;
        if (view != null) {
            // Posted because the window layout must be changed on the main thread, while this may
            // be called from a binder thread.
            view.post(new Runnable() {
                public void run() {
                    WindowManager windowManager = (WindowManager) SliceService.this.getSystemService(Context.WINDOW_SERVICE);
                    // The params the window already holds are reused; with top 100 and bottom 900
                    // the window moves to y 100 with height 800.
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) SliceService.this.overlayView.getLayoutParams();
                    layoutParams.gravity = 51;
                    layoutParams.y = top;
                    layoutParams.height = bottom - layoutParams.y;
                    windowManager.updateViewLayout(SliceService.this.overlayView, layoutParams);
                }
            });
        }
    }
}
