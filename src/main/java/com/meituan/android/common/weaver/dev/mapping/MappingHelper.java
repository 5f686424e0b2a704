/*
 * Supplies the hook beans and a class-to-method-name map. With no cache key, beans come from the
 * built-in builders and the map from the "ffp-dev" Horn config. With a key, both are read from a
 * JSON cache file named after that key. saveMapping creates that file: it reads the Horn map and
 * walks a mapping reader's class and method renames. It rewrites the shared builders and the map
 * to the new names, writes both to the file, and refreshes the static bean cache.
 */
package com.meituan.android.common.weaver.dev.mapping;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meituan.android.cipstorage.CIPStorageCenter;
import com.meituan.android.common.horn.Horn;
import com.meituan.android.common.weaver.dev.tracer.SpecialHookBridge;
import com.sankuai.common.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class MappingHelper {

    /**
     * These builders are shared and static. saveMapping renames them in place, so the new names
     * last for the whole process and every later build() sees them. Each entry sends one source
     * method to a static method on SpecialHookBridge or to a demo target.
     */
    public static final HookBean.Builder[] HOOK_BUILDERS = {
            new HookBean.Builder("com.sankuai.waimai.business.page.home.utils.LaunchMetricsManager")
                    .method("recordLaunchStep", void.class, String.class)
                    .target(SpecialHookBridge.class.getName(), "onWMRecordLaunchStep"),
            new HookBean.Builder("com.sankuai.waimai.business.page.home.utils.NewLaunchMetricsManager")
                    .method("reportStep", void.class, String.class)
                    .target(SpecialHookBridge.class.getName(), "onWMRecordLaunchStep"),

            new HookBean.Builder("com.meituan.metrics.traffic.HttpTracker")
                    .method("trackConnection", "com.meituan.metrics.traffic.HttpConnectionTracker", String.class,"com.meituan.metrics.traffic.MetricsTrafficManager")
                    .target(SpecialHookBridge.class.getName(), "onRequestStart"),

            new HookBean.Builder("com.meituan.metrics.traffic.HttpTracker$Connection")
                    .method("trackResponse", void.class, int.class, String.class, Map.class)
                    .target(SpecialHookBridge.class.getName(), "onRequestEnd"),

            new HookBean.Builder("com.meituan.metrics.traffic.HttpTracker$Connection")
                    .method("error", void.class, Throwable.class)
                    .target(SpecialHookBridge.class.getName(), "onRequestEnd"),

            new HookBean.Builder("com.meituan.metrics.speedmeter.MetricsSpeedMeterTask")
                    .method("recordStep", "com.meituan.metrics.speedmeter.MetricsSpeedMeterTask", String.class)
                    .target(SpecialHookBridge.class.getName(), "onRecordStep"),

            new HookBean.Builder("com.meituan.android.common.weaver.demo.AgentTestActivity")
                    .method("onCreate", void.class, Bundle.class)
                    .target("com.meituan.android.common.weaver.demo.AgentTarget","onEntry"),
    };

    /**
     * Shared by all instances. Once set, getBeans returns it whatever the instance's cache key is.
     */
    public static HookBean[] cachedBeans;

    public final Context context;
    public final String cacheKey;

    public MappingHelper(@NonNull Context context, @Nullable String cacheKey) {
        this.context = context;
        this.cacheKey = cacheKey;
    }

    @Nullable
    public Map<String, Set<String>> loadClassMethods() {
        // A missing cache file gives null. An unreadable one is deleted and also gives null.
        if (cacheKey == null) return loadClassMethodsFromHorn();
        File cacheFile = getMappingFile();
        if (cacheFile.exists()) {
            MappingFile mappingFile = readMappingFile(cacheFile);
            if (mappingFile != null) {
                return mappingFile.class2MethodName;
            }
            cacheFile.delete();
        }
        return null;
    }

    /**
     * A missing config or a parse failure gives an empty map rather than null or an exception.
     */
    public Map<String, Set<String>> loadClassMethodsFromHorn() {
        try {
            Map<String, Set<String>> map = new Gson().fromJson(getHornConfig(), new TypeToken<Map<String, Set<String>>>() {
            }.getType());
            // Gson returns null for a null or empty config string, and that case becomes an empty
            // map here.
            return map != null ? map : Collections.<String, Set<String>>emptyMap();
        } catch (Throwable t) {
            return Collections.emptyMap();
        }
    }


    /**
     * Without a key, the beans are built from HOOK_BUILDERS and cached. With a key, they come only
     * from the cache file, and the method returns null until saveMapping has written that file.
     */
    public HookBean[] getBeans() {
        if (cachedBeans != null) return cachedBeans;

        File cacheFile = getMappingFile();
        if (cacheKey == null) {
            HookBean[] beans = new HookBean[HOOK_BUILDERS.length];
            for (int i = 0; i < HOOK_BUILDERS.length; i++) {
                beans[i] = HOOK_BUILDERS[i].build();
            }
            cachedBeans = beans;
            System.out.println("FFP: 返回需要Hook的函数结果: " + cachedBeans.length);
            return cachedBeans;
        }

        if (cacheFile.exists()) {
            MappingFile mappingFile = readMappingFile(cacheFile);
            if (mappingFile != null) {
                cachedBeans = mappingFile.beans;
                return cachedBeans;
            }
            cacheFile.delete();
        }
        return null;
    }

    public void saveMapping(MappingReader mappingReader) throws IOException {
        final Map<String, Set<String>> classMethods = loadClassMethodsFromHorn();
        // visitMethod works against the currentClass left by the last successful visitClass. So a
        // class must be visited before its methods.
        mappingReader.accept(new MappingVisitor() {
            public String currentClass;

            @Override
            public boolean visitClass(String originType, String targetType) {
                HookBean.Builder[] allHooks = getHookBuilders();
                boolean isRename = false;
                for (HookBean.Builder bean : allHooks) {
                    // Every builder is offered the rename, because return and argument types in
                    // other builders may name this class too.
                    isRename |= bean.renameType(originType, targetType);
                }

                if (isRename) {
                    currentClass = targetType;
                    return true;
                }

                // The same Set object is stored under the new name and the old key stays. Method
                // renames made afterwards therefore show under both keys.
                if (classMethods.containsKey(originType)) {
                    Set<String> methods = classMethods.get(originType);
                    currentClass = targetType;
                    classMethods.put(targetType, methods);
                    return true;
                }
                return false;
            }

            @Override
            public void visitMethod(String filePath, int access, int from, String fromClass, String originMethodName, String fromDescriptor, String toClass, int xlevel, int prefix, String toMethodName) {
                // visitClass moved both the map key and the builder class to the new name, so
                // lookups here use the renamed currentClass.
                if (classMethods.containsKey(currentClass)) {
                    Set<String> methods = classMethods.get(currentClass);
                    // Example: set {"a"} with "a" renamed to "b" becomes {"b"}.
                    if (methods.contains(originMethodName)) {
                        methods.remove(originMethodName);
                        methods.add(toMethodName);
                    }
                }

                HookBean.Builder[] allHooks = getHookBuilders();
                for (HookBean.Builder bean : allHooks) {
                    bean.renameMethodRef(currentClass, originMethodName, toMethodName, fromDescriptor);
                }
            }

            @Override
            public void visitField(String className, String fieldType, String fieldName, String newClassName, String newFieldName) {

            }
        });

        // Beans are built after all renames so the file holds the renamed hooks. A failed write
        // throws IOException before cachedBeans is updated.
        MappingFile newMapping = new MappingFile();
        newMapping.beans = new HookBean[HOOK_BUILDERS.length];
        for (int i = 0; i < HOOK_BUILDERS.length; i++) {
            newMapping.beans[i] = HOOK_BUILDERS[i].build();
        }

        newMapping.class2MethodName = classMethods;
        File mappingFile = getMappingFile();
        System.out.println("FFP: MappingHelper save 2 file");
        File parent = mappingFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }
        FileUtils.writeString(mappingFile, new Gson().toJson(newMapping, MappingFile.class), false);
        cachedBeans = newMapping.beans;
    }

    public static HookBean.Builder[] getHookBuilders() {
        return HOOK_BUILDERS;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    @NonNull
    public final File getMappingFile() {
        // Example: cache key "abc" gives a file named "mapping-abc.txt" in the "weaver-dev"
        // storage area.
        return CIPStorageCenter.requestFilePath(context, "weaver-dev", "mapping-" + cacheKey + ".txt");
    }

    @Nullable
    public final String getHornConfig() {
        return Horn.accessCache("ffp-dev");
    }

    /**
     * Any read or parse error gives null, which the callers treat as a bad file and delete.
     */
    public final MappingFile readMappingFile(File cacheFile) {
        try {
            String json = FileUtils.readString(cacheFile);
            return new Gson().fromJson(json, MappingFile.class);
        } catch (Throwable t) {
            return null;
        }
    }

    @Keep
    public static class MappingFile {
        public HookBean[] beans;
        public Map<String, Set<String>> class2MethodName;

        private MappingFile() {
        }
    }
}
