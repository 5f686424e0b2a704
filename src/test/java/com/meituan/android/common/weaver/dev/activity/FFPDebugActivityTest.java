/*
 * Robolectric tests that drive FFPDebugActivity through its real views and links and check the
 * effects on shared state: the saved config, logging, the view monitor, the tracer in
 * WeaverRegistry, native trace tags and the overlay service. Every test starts from
 * TestState.reset because the tests share static state. Links arrive as ACTION_VIEW intents. HTTP
 * is checked against a local server, and background work is awaited by polling or by waiting on a
 * no-op task.
 */
package com.meituan.android.common.weaver.dev.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.meituan.android.common.weaver.dev.DebugController;
import com.meituan.android.common.weaver.dev.FFPDebugConfig;
import com.meituan.android.common.weaver.dev.R;
import com.meituan.android.common.weaver.dev.TestState;
import com.meituan.android.common.weaver.dev.debugcenter.SliceService;
import com.meituan.android.common.weaver.dev.tracer.FileTracer;
import com.meituan.android.common.weaver.dev.tracer.NativeBridge;
import com.meituan.android.common.weaver.dev.tracer.SessionTracer;
import com.meituan.android.common.weaver.dev.tracer.SysTracer;
import com.meituan.android.common.weaver.impl.utils.DebugStateHelper;
import com.meituan.android.common.weaver.impl.utils.LogUtils;
import com.meituan.android.common.weaver.interfaces.WeaverRegistry;
import com.meituan.android.common.weaver.interfaces.ffp.FfpListener;
import com.meituan.android.common.weaver.interfaces.tracer.Tracer;
import com.sankuai.android.jarvis.Jarvis;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FFPDebugActivityTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Clears the statics left by earlier tests; without this, config and tracers would leak
     * between tests.
     */
    @Before
    public void setUp() {
        TestState.reset();
    }

    private static FFPDebugActivity open() {
        // setup() takes the activity through to resumed and visible, unlike openLink.
        return Robolectric.buildActivity(FFPDebugActivity.class).setup().get();
    }

    private static FFPDebugActivity openLink(String data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        // Only create() runs; the link tests expect the activity to be finishing by then.
        return Robolectric.buildActivity(FFPDebugActivity.class, intent).create().get();
    }

    @Test
    public void opensWithSavedConfigAndRegistersListener() {
        // Config set before opening must show in the boxes and the tracker group, and tracker
        // "sys" must install a SysTracer when the screen opens.
        FFPDebugConfig.sConfig.fullSample = true;
        FFPDebugConfig.sConfig.blankPic = true;
        FFPDebugConfig.sConfig.tracker = "sys";
        ActivityController<FFPDebugActivity> controller = Robolectric.buildActivity(FFPDebugActivity.class).setup();
        FFPDebugActivity activity = controller.get();

        assertTrue(activity.fullSampleBox.isChecked());
        assertTrue(activity.blankPicBox.isChecked());
        assertFalse(activity.foregroundBox.isChecked());
        assertEquals(R.id.rb_ffp_sys, activity.trackerGroup.getCheckedRadioButtonId());
        assertTrue(WeaverRegistry.sTracer instanceof SysTracer);
        assertTrue(WeaverRegistry.getInstance().getListeners(FfpListener.class).contains(activity.ffpListener));

        // Destroying the activity must unregister its listener, so a closed screen stops receiving
        // events.
        controller.destroy();
        assertFalse(WeaverRegistry.getInstance().getListeners(FfpListener.class).contains(activity.ffpListener));
    }

    @Test
    public void fullSampleIsSavedAndRestoredAfterRestart() {
        open().fullSampleBox.setChecked(true);
        assertTrue(FFPDebugConfig.sConfig.fullSample);

        // Simulates a restart: with sConfig and the controller cleared, the next open has to read
        // the saved JSON back.
        FFPDebugConfig.sConfig = new FFPDebugConfig();
        DebugController.sInstance = null;
        assertTrue(open().fullSampleBox.isChecked());
    }

    @Test
    public void logBoxSwitchesLoggingAndClearsDebugState() {
        FFPDebugActivity activity = open();
        activity.enableBox.setChecked(true);
        assertTrue(LogUtils.getInstance().isEnabled());
        assertEquals("秒开检测已开启", ShadowToast.getTextOfLatestToast());

        // Puts a marker entry in the debug-state prefs so the test can see that unchecking the log
        // box empties them.
        activity.getSharedPreferences(DebugStateHelper.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("page", true).apply();
        activity.enableBox.setChecked(false);
        assertFalse(LogUtils.getInstance().isEnabled());
        assertFalse(FFPDebugConfig.sConfig.logVerbose);
        assertTrue(activity.getSharedPreferences(DebugStateHelper.PREFS_NAME, Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("秒开检测已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blankBoxTurnsOnLoggingAndViewMonitor() {
        FFPDebugActivity activity = open();
        // Checking blank debug must also check the log box and turn on logging and the view
        // monitor. Unchecking it turns the monitor off.
        activity.blankBox.setChecked(true);
        assertTrue(FFPDebugConfig.sConfig.blankDebug);
        assertTrue(activity.enableBox.isChecked());
        assertTrue(LogUtils.getInstance().isEnabled());
        assertTrue(DebugStateHelper.getInstance().isViewMonitorEnabled());

        activity.blankBox.setChecked(false);
        assertFalse(DebugStateHelper.getInstance().isViewMonitorEnabled());
    }

    @Test
    public void gridsBoxShowsAndHidesTheBoundOverlay() {
        // The service's binder is registered for bindService, so the controller's lazy bind
        // connects to this instance. canDrawOverlays is set true to pass the permission check.
        SliceService service = Robolectric.setupService(SliceService.class);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, SliceService.class), service.onBind(null));
        ShadowSettings.setCanDrawOverlays(true);
        FFPDebugActivity activity = open();

        activity.show18GridsBox.setChecked(true);
        // The overlay changes through main-looper tasks, which are run one at a time until the
        // flag flips.
        TestState.runMainLooperUntil(() -> service.showing);
        assertTrue(service.showing);
        assertTrue(FFPDebugConfig.sConfig.show18Grids);

        activity.show18GridsBox.setChecked(false);
        TestState.runMainLooperUntil(() -> !service.showing);
        assertFalse(service.showing);
    }

    @Test
    public void gridsBoxWithoutPermissionUnchecksAndAsks() {
        // Without the overlay permission, the box reverts, the config stays false and a toast asks
        // for the grant.
        ShadowSettings.setCanDrawOverlays(false);
        FFPDebugActivity activity = open();
        activity.show18GridsBox.setChecked(true);
        assertFalse(activity.show18GridsBox.isChecked());
        assertFalse(FFPDebugConfig.sConfig.show18Grids);
        assertEquals("请先授予App悬浮窗权限", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionButtonOpensOverlaySettings() {
        FFPDebugActivity activity = open();
        activity.findViewById(R.id.btn_permission).performClick();
        // The settings screen is started for a result, with data "package:" plus the app's own
        // package name.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }

    /**
     * Stands for a tracer installed by the app rather than by the debug screen.
     */
    static class ApplicationTracer extends SysTracer {
    }

    @Test
    public void trackerGroupInstallsTracers() {
        FFPDebugActivity activity = open();
        // Choosing the system tracer also turns logging on.
        activity.findViewById(R.id.rb_ffp_sys).performClick();
        assertTrue(WeaverRegistry.sTracer instanceof SysTracer);
        assertTrue(LogUtils.getInstance().isEnabled());
        activity.findViewById(R.id.rb_ffp_trace).performClick();
        assertTrue(WeaverRegistry.sTracer instanceof FileTracer);
        assertEquals("trace2file", FFPDebugConfig.sConfig.tracker);
        activity.findViewById(R.id.rb_ffp_none).performClick();
        assertNull(WeaverRegistry.sTracer);

        // Once the app has swapped in its own tracer, choosing "none" must leave that tracer in
        // place rather than clear it.
        activity.findViewById(R.id.rb_ffp_sys).performClick();
        Tracer appTracer = new ApplicationTracer();
        WeaverRegistry.sTracer = appTracer;
        activity.findViewById(R.id.rb_ffp_none).performClick();
        assertSame(appTracer, WeaverRegistry.sTracer);
    }

    @Test
    public void traceLinkSendsEventsToTheSession() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port. Each request is recorded as its URI followed by
        // its body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestURI() + " " + body);
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // The link carries the session id, the path and the host with the server's port.
            String link = "ffp://debug?sessionId=s1&path=/trace&host=127.0.0.1:" + server.getAddress().getPort();
            assertTrue(openLink(link).isFinishing());
            Tracer tracer = WeaverRegistry.sTracer;
            assertTrue(tracer instanceof SessionTracer);

            // Opening the same link again must keep the existing SessionTracer instead of
            // installing a new one.
            assertTrue(openLink(link).isFinishing());
            assertSame(tracer, WeaverRegistry.sTracer);

            tracer.beginSection("page-load");
            // The batch is sent about a second after the event, well inside the 10 s limit of
            // await.
            TestState.await(() -> !received.isEmpty());
            // The first POST goes to the path and session query, and its body is a JSON array
            // holding the begin event.
            assertTrue(received.get(0), received.get(0).startsWith("/trace?sessionId=s1 ["));
            assertTrue(received.get(0).contains("\"name\":\"page-load\""));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0);
        }
    }

    @Test
    public void jumpLinkShowsButtonThatOpensTheUrlHere() {
        FFPDebugActivity activity = Robolectric.buildActivity(FFPDebugActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ffp://debug?action=jump&jumpUrl=app%3A%2F%2Fpage"))).setup().get();
        View jump = activity.findViewById(R.id.tv_jump);
        assertEquals(View.VISIBLE, jump.getVisibility());

        jump.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("app://page", intent.getDataString());
        // The jump intent is limited to this app's package.
        assertEquals(activity.getPackageName(), intent.getPackage());
    }

    @Test
    public void categoryBoxesSetTraceTagsUntilTracingOpens() {
        FFPDebugActivity activity = open();
        android.widget.CheckBox view = activity.findViewById(R.id.cb_view);
        android.widget.CheckBox input = activity.findViewById(R.id.cb_input);
        // The view category starts checked.
        assertTrue(view.isChecked());
        view.setChecked(false);
        input.setChecked(true);
        // Unchecking view removes its bit from the starting tag, and checking input adds its bit.
        assertEquals(4168L - NativeBridge.TRACE_TAG_VIEW + NativeBridge.TRACE_TAG_INPUT, NativeBridge.sTraceTag);

        // Once native tracing is open, later box changes are refused with a toast, and sTraceTag
        // keeps the value it had at opening.
        NativeBridge.openAtrace();
        long opened = NativeBridge.sTraceTag;
        ((android.widget.CheckBox) activity.findViewById(R.id.cb_art)).setChecked(true);
        assertEquals(opened, NativeBridge.sTraceTag);
        assertEquals("Native Trace已经开启过了，重新选择无效，请重启后重新设置", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hookCommonBoxHooksTheMapFromHorn() throws Exception {
        File horn = temp.newFolder("horn");
        // Writes a config file named ffp-dev into the directory given by horn.dir. It maps a class
        // name to a set of method names.
        Files.write(new File(horn, "ffp-dev").toPath(), "{\"com.example.Foo\":[\"bar\"]}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("horn.dir", horn.getPath());
        // Forces the private flag false so the test can see hooking set it.
        ReflectionHelpers.setStaticField(NativeBridge.class, "isJVMAttached", false);
        FFPDebugActivity activity = open();
        // The map loads off the main thread, so the test polls until it appears.
        TestState.await(() -> activity.hookMap != null);
        assertEquals(Collections.singletonMap("com.example.Foo", Collections.singleton("bar")), activity.hookMap);

        activity.hookCommonBox.setChecked(true);
        // After hooking, the box is disabled, because the change cannot be undone without a
        // restart.
        assertFalse(activity.hookCommonBox.isEnabled());
        assertTrue(FFPDebugActivity.hookEnabled);
        assertTrue((Boolean) ReflectionHelpers.getStaticField(NativeBridge.class, "isJVMAttached"));
        assertEquals("已生效, 再次修改需要重启", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void transformButtonRetransformsThePackage() throws Exception {
        FFPDebugActivity activity = open();
        View button = activity.findViewById(R.id.btn_ffp_transform);
        button.performClick();
        // With the package field empty, the button refuses and shows a toast.
        assertEquals("不支持全量插桩", ShadowToast.getTextOfLatestToast());

        activity.transformInput.setText("com.example");
        button.performClick();
        // Blocks on a no-op task from the shared executor before the toast is checked.
        Jarvis.obtainExecutor().submit(() -> { }).get();
        assertEquals("开始动态插桩: com.example", ShadowToast.getTextOfLatestToast());
    }
}
