/*
 * These tests check how FFPDebugActivity loads its hook mapping. The key comes from the `mthash`
 * field in the fake APK's zip comment. The mapping is fetched from a local HTTP server, and the
 * Horn config files sit in a temp folder. The server returns the R8-style `MAPPING` text only when
 * the path ends in `/k1`, and counts every request. The tests assert what the activity builds from
 * it: `hookMap` (renamed class to method names) and `hookBeans`, and that a second open after
 * clearing `MappingHelper.cachedBeans` makes no new request. `MappingReader` visit order and
 * `HookBean.Builder` renaming are also tested on their own.
 */
package com.meituan.android.common.weaver.dev.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.meituan.android.common.weaver.dev.TestState;
import com.meituan.android.common.weaver.dev.activity.FFPDebugActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MappingTest {
    /**
     * Each class line maps an original name to a new one, followed by its indented members; the
     * `1:4:` and `:20:23` line ranges appear only on the tracker method, so the reader test
     * expects `from` to be 1 there and 0 for `bar()`.
     */
    private static final String MAPPING = "# compiler: R8\n"
            + "com.meituan.metrics.traffic.HttpTracker -> a.b:\n"
            + "    int count -> d\n"
            + "    1:4:com.meituan.metrics.traffic.HttpConnectionTracker trackConnection(java.lang.String,com.meituan.metrics.traffic.MetricsTrafficManager):20:23 -> c\n"
            + "com.example.Foo -> x.y:\n"
            + "    void bar() -> z\n"
            + "com.example.Other -> o:\n"
            + "    void bar() -> q\n";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;
    /**
     * Counts every hit on `/mapping/`, including 404 replies, so tests can tell whether the
     * mapping was fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mapping/", exchange -> {
            requests.incrementAndGet();
            byte[] body = MAPPING.getBytes(StandardCharsets.UTF_8);
            boolean found = exchange.getRequestURI().getPath().endsWith("/k1");
            // Any key other than `k1` gets a 404; the length -1 tells `HttpExchange` there is no
            // body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        File horn = temp.newFolder("horn");
        write(new File(horn, "ffp-dev"), "{\"com.example.Foo\":[\"bar\",\"baz\"]}");
        // The tests expect the request path to end with the APK key, so key `k1` hits
        // `/mapping/k1`.
        write(new File(horn, "ffp-dev-mapping"), "http://127.0.0.1:" + server.getAddress().getPort() + "/mapping/\n");
        // The Horn stub reads each config key as a file of that name in this folder.
        System.setProperty("horn.dir", horn.getPath());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The channel reader takes the key from the installed APK's zip comment. */
    private void installApkWithKey(String key) throws Exception {
        File apk = temp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            zip.closeEntry();
            // The channel reader stub parses this comment as JSON and takes the `mthash` value
            // from it.
            zip.setComment("{\"mthash\":\"" + key + "\"}");
        }
        // Points the app at the fake APK so the channel reader opens it.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
    }

    private static FFPDebugActivity open() {
        return Robolectric.buildActivity(FFPDebugActivity.class).setup().get();
    }

    @Test
    public void downloadsRenamesAndSavesTheMappingThenReadsTheSavedFile() throws Exception {
        installApkWithKey("k1");
        FFPDebugActivity activity = open();
        // Loading runs off the test thread, so the assertions wait until both results are set.
        TestState.await(() -> activity.hookMap != null && activity.hookBeans != null);

        assertEquals(1, requests.get());
        // Horn lists `bar` and `baz` for `com.example.Foo`. The mapping renames Foo to `x.y` and
        // `bar` to `z`, while `baz` has no entry and keeps its name, giving `{baz, z}` under
        // `x.y`.
        assertEquals(new HashSet<>(Arrays.asList("baz", "z")), activity.hookMap.get("x.y"));
        HookBean tracker = activity.hookBeans[2];
        assertEquals("a/b", tracker.fromClazzName);
        assertEquals("c", tracker.fromMethodName);
        // Parameters and the return type are built from the original names on the tracker line;
        // only the owner class and method are renamed.
        assertEquals("(Ljava/lang/String;Lcom/meituan/metrics/traffic/MetricsTrafficManager;)Lcom/meituan/metrics/traffic/HttpConnectionTracker;", tracker.fromSignature);

        // Clearing the static cache makes the second activity load again; the request count
        // staying at 1 shows it did so without downloading.
        MappingHelper.cachedBeans = null;
        FFPDebugActivity again = open();
        TestState.await(() -> again.hookMap != null);
        assertEquals(activity.hookMap, again.hookMap);
        assertEquals("c", again.hookBeans[2].fromMethodName);
        assertEquals(1, requests.get());
    }

    @Test
    public void missingHornConfigStillSavesTheRenamedHooks() throws Exception {
        // Without `ffp-dev` Horn gives null, yet the tracker hook is still renamed from the
        // mapping.
        new File(System.getProperty("horn.dir"), "ffp-dev").delete();
        installApkWithKey("k1");
        FFPDebugActivity activity = open();
        TestState.await(() -> activity.hookMap != null);
        assertEquals("c", activity.hookBeans[2].fromMethodName);
        assertTrue(activity.hookMap.isEmpty());
    }

    @Test
    public void failedDownloadLeavesNoMapAndHookBoxRefuses() throws Exception {
        installApkWithKey("missing");
        FFPDebugActivity activity = open();
        // `hookMap` stays null on failure, so the test waits on the server hit instead.
        TestState.await(() -> requests.get() == 1);
        assertNull(activity.hookMap);

        // With no map loaded, checking the box is undone and a toast is shown.
        activity.hookCommonBox.setChecked(true);
        assertFalse(activity.hookCommonBox.isChecked());
        assertFalse(FFPDebugActivity.hookEnabled);
        assertEquals("未拉取到hook配置，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readerVisitsClassesFieldsAndMethods() throws Exception {
        List<String> visits = new ArrayList<>();
        new MappingReader(new StringReader(MAPPING)).accept(new MappingVisitor() {
            @Override
            public boolean visitClass(String originType, String targetType) {
                visits.add("class " + originType + " " + targetType);
                // Returning false for `Other` skips its members, so its `bar() -> q` line yields
                // no method visit.
                return !originType.equals("com.example.Other");
            }

            @Override
            public void visitMethod(String filePath, int access, int from, String fromClass, String originMethodName, String fromDescriptor, String toClass, int xlevel, int prefix, String toMethodName) {
                visits.add("method " + from + " " + fromClass + " " + originMethodName + "(" + fromDescriptor + ") " + toClass + " " + toMethodName);
            }

            @Override
            public void visitField(String className, String fieldType, String fieldName, String newClassName, String newFieldName) {
                visits.add("field " + className + " " + fieldType + " " + fieldName + " " + newClassName + " " + newFieldName);
            }
        });
        assertEquals(Arrays.asList(
                "class com.meituan.metrics.traffic.HttpTracker a.b",
                "field com.meituan.metrics.traffic.HttpTracker int count a.b d",
                "method 1 com.meituan.metrics.traffic.HttpTracker trackConnection(java.lang.String,com.meituan.metrics.traffic.MetricsTrafficManager) a.b c",
                "class com.example.Foo x.y",
                "method 0 com.example.Foo bar() x.y z",
                "class com.example.Other o"), visits);
    }

    @Test
    public void builderMakesJvmNamesAndFollowsRenames() {
        HookBean.Builder builder = new HookBean.Builder("a.b.C")
                .method("run", void.class, String.class, int[].class, "a.b.D")
                .target("x.Target", "onRun");
        assertTrue(builder.renameType("a.b.C", "q"));
        assertFalse(builder.renameType("a.b.D", "r"));
        // The class is passed as `q` because it was already renamed; the parameter list uses
        // mapping-file form (`[I` for `int[]`).
        builder.renameMethodRef("q", "run", "s", "java.lang.String,[I,a.b.D");

        HookBean bean = builder.build();
        assertEquals("q", bean.fromClazzName);
        assertEquals("s", bean.fromMethodName);
        // `String` becomes `Ljava/lang/String;`, `int[]` becomes `[I`, `a.b.D` renamed to `r`
        // becomes `Lr;`, and void becomes `V`, even though `renameType` returned false for
        // `a.b.D`.
        assertEquals("(Ljava/lang/String;[ILr;)V", bean.fromSignature);
        // The target class is given in descriptor form with `L` and `;`, unlike `fromClazzName`,
        // which is the bare name.
        assertEquals("Lx/Target;", bean.toClazzName);
        assertEquals("onRun", bean.toMethodName);
    }
}
