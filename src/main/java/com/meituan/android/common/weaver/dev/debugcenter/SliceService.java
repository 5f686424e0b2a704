package com.meituan.android.common.weaver.dev.debugcenter;

import android.app.Service;
import android.content.Intent;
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
    public final TextView[] gridViews = new TextView[18];
    public boolean showing = false;
    public final int gridColor = ColorUtils.parseColor("", -16711936);
    public final Runnable timeUpdater = new Runnable() {
        public void run() {
            if (SliceService.this.showing && SliceService.this.msView != null) {
                SliceService.this.msView.setText(System.currentTimeMillis() + "");
                SliceService.this.msView.post(this);
            }
        }
    };
    public final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        public void doFrame(long j) {
            if (SliceService.this.showing && SliceService.this.msView != null) {
                SliceService.this.msView.setText(System.currentTimeMillis() + "");
                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    };

    public class SliceProxy extends ISlice.Stub {
        private SliceProxy() {
        }

        public void updateGrids(final int i) throws RemoteException {
            StringBuilder sb = new StringBuilder();
            sb.append("update: ");
            sb.append(i);
            System.out.println(sb.toString());
            View view = SliceService.this.overlayView;
            if (view != null) {
                view.post(new Runnable() {
                    public void run() {
                        if (SliceService.this.showing) {
                            SliceService.this.highlightGrids(i);
                        }
                    }
                });
            }
        }

        public void updateStartEvent(final long j) throws RemoteException {
            TextView view = SliceService.this.routeView;
            if (view != null) {
                view.post(new Runnable() {
                    public void run() {
                        if (SliceService.this.showing && SliceService.this.routeView != null) {
                            SliceService.this.routeView.setText(j + "");
                            SliceService.this.highlightGrids(0);
                        }
                    }
                });
            }
        }

        public void hide() throws RemoteException {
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

        public void update18Grids(int i, int i2, int i3, int i4) throws RemoteException {
            SliceService.this.updateWindowBounds(i, i2, i3, i4);
        }
    }

    public void onCreate() {
        super.onCreate();
        this.handler = new Handler();
    }

    public void onDestroy() {
        hideFloatWindow();
        super.onDestroy();
    }

    public IBinder onBind(Intent intent) {
        return new SliceProxy();
    }

    public final void showFloatWindow() {
        System.out.println("LDK: 开始显示悬浮窗");
        if (this.showing) {
            return;
        }
        WindowManager windowManager = (WindowManager) getSystemService("window");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= 26) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = 2002;
        }
        layoutParams.format = 1;
        layoutParams.flags = 1848;
        layoutParams.systemUiVisibility = 4102;
        layoutParams.width = -1;
        layoutParams.alpha = 0.8f;
        layoutParams.height = ScreenUtils.getScreenHeight(this) - ScreenUtils.getStatusBarHeight(this);
        layoutParams.y = 0;
        View inflate = LayoutInflater.from(this).inflate(R.layout.slice, null);
        this.overlayView = inflate;
        ViewGroup viewGroup = (ViewGroup) inflate.findViewById(R.id.weaver_grids);
        // Each grid cell's text holds its 1-based index
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childAt = viewGroup.getChildAt(i);
            if (childAt instanceof LinearLayout) {
                for (int i2 = 0; i2 < ((LinearLayout) childAt).getChildCount(); i2++) {
                    View childAt2 = ((LinearLayout) childAt).getChildAt(i2);
                    if (childAt2 instanceof TextView) {
                        TextView textView = (TextView) childAt2;
                        this.gridViews[Integer.parseInt(textView.getText().toString()) - 1] = textView;
                    }
                }
            }
        }
        this.msView = (TextView) inflate.findViewById(R.id.weaver_ms);
        this.routeView = (TextView) inflate.findViewById(R.id.weaver_route);
        Choreographer.getInstance().postFrameCallback(this.frameCallback);
        windowManager.addView(inflate, layoutParams);
        this.showing = true;
    }

    public final void hideFloatWindow() {
        if (!this.showing) {
            return;
        }
        WindowManager windowManager = (WindowManager) getSystemService("window");
        View view = this.overlayView;
        if (view != null && view.getParent() != null) {
            windowManager.removeView(this.overlayView);
        }
        this.showing = false;
    }

    public final void highlightGrids(int i) {
        for (int i2 = 0; i2 < 18; i2++) {
            TextView textView = this.gridViews[i2];
            if (textView != null) {
                if ((i & (1 << i2)) != 0) {
                    textView.setBackgroundColor(this.gridColor);
                } else {
                    textView.setBackgroundColor(0);
                }
            }
        }
    }

    public final void updateWindowBounds(final int i, final int i2, final int i3, final int i4) {
        View view = this.overlayView;
        if (view != null) {
            view.post(new Runnable() {
                public void run() {
                    WindowManager windowManager = (WindowManager) SliceService.this.getSystemService("window");
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) SliceService.this.overlayView.getLayoutParams();
                    layoutParams.gravity = 51;
                    layoutParams.y = i2;
                    layoutParams.height = i4 - layoutParams.y;
                    windowManager.updateViewLayout(SliceService.this.overlayView, layoutParams);
                }
            });
        }
    }
}
