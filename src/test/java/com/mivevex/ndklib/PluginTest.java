/*
 * Checks the ndkLibs plugin on both sides. Each test copies the examples into a fresh temp folder
 * and drives them through Start: load evaluates a build script, publish builds and returns the
 * library's AAR, and consume writes the Android.mk modules and returns their folder. The consuming
 * example finds the published AAR through a path relative to its sibling lib copy, so consume
 * tests must publish first. The app and aar helpers instead point the consumer at AARs built by
 * hand in tmp.
 */
package com.mivevex.ndklib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Project;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Drives the plugin through Gradle and AGP as the start does, on copies of the examples. */
class PluginTest {
    /**
     * JUnit gives each test a new folder, so no test sees another's AAR or build outputs.
     */
    @TempDir
    File tmp;
    /**
     * Swallows Start's progress output so test runs stay quiet.
     */
    PrintStream out = new PrintStream(new ByteArrayOutputStream());

    /**
     * Copies examples/name into tmp and returns the copy, so tests can edit build scripts freely.
     */
    File example(String name) throws IOException {
        // Leaves out what the start wrote into the example.
        FileUtils.copyDirectory(new File("examples", name), new File(tmp, name), f -> !f.getName().equals("build"));
        return new File(tmp, name);
    }

    /** The consuming example, built against the given AARs in tmp instead of the publisher's. */
    File app(String... aars) throws IOException {
        // The copy still holds the original script; both literal replacements below must match it
        // exactly, or the dependency stays unchanged.
        File app = example("app");
        String dependencies = "";
        // One dependency line per name, e.g. app("one", "two") resolves tmp/one.aar and
        // tmp/two.aar; with no names the app depends on no AAR.
        for (String aar : aars) {
            dependencies += "implementation(name: '" + aar + "', ext: 'aar')\n";
        }
        write(new File(app, "build.gradle"), read(new File(app, "build.gradle"))
                .replace("../lib/build/outputs/aar", tmp.getPath())
                .replace("implementation(name: 'lib-debug', ext: 'aar')", dependencies));
        return app;
    }

    /** An AAR holding a manifest and an empty file at each of the given paths. */
    void aar(String name, String... entries) throws IOException {
        // Entries get no data, so each listed path becomes an empty file.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp, name + ".aar")))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // The manifest's package includes the name, so two such AARs in one app differ.
            zip.write(("<manifest package=\"com.example." + name + "\" />").getBytes(StandardCharsets.UTF_8));
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
            }
        }
    }

    static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    static void write(File file, String content) throws IOException {
        FileUtils.write(file, content, StandardCharsets.UTF_8);
    }

    /**
     * Start.run and Gradle wrap the plugin's exceptions, so tests compare the innermost message.
     */
    static Throwable rootCause(Throwable e) {
        return e.getCause() == null ? e : rootCause(e.getCause());
    }

    @Test
    void appliesBothSidesToAndroidProjectsOnly() throws IOException {
        String arguments = Start.ndkBuildArguments(Start.load(example("lib"))).toString();
        assertTrue(arguments.contains("NDK_MODULE_PATH="), arguments);
        assertTrue(arguments.contains("APP_MODULES="), arguments);

        File plain = new File(tmp, "plain");
        write(new File(plain, "build.gradle"), "apply plugin: 'com.mivevex.ndklib'\n");
        // Without the Android plugin, loading still succeeds and nothing creates the build folder.
        assertFalse(Start.load(plain).getBuildDir().exists());
    }

    @Test
    void publishRestrictsNdkBuildToDeclaredLibrariesInOrder() throws IOException {
        File lib = example("lib");
        // The assertion below expects the modules in declared order, joined by one space.
        write(new File(lib, "build.gradle"), read(new File(lib, "build.gradle")) + "ndkLibs { foo { type = 'shared' } }\n");
        assertTrue(Start.ndkBuildArguments(Start.load(lib)).contains("APP_MODULES=foo bar"));
    }

    @Test
    void publishPacksHeadersAndStaticLibraries() throws IOException {
        // publish touches each declared library in the obj folder, and shared ones also in AGP's
        // jni intermediates, before bundling.
        try (ZipFile aar = new ZipFile(Start.publish(example("lib"), out))) {
            assertTrue(aar.getEntry("jni/include/foo/foo.h") != null);
            assertTrue(aar.getEntry("jni/include/bar/bar.h") != null);
            assertTrue(aar.getEntry("jni/arm64-v8a/libbar.a") != null);
            // libfoo.so comes once, from AGP's own jni folder, and not again from the obj folder.
            assertEquals(1, aar.stream().filter(e -> e.getName().equals("jni/arm64-v8a/libfoo.so")).count());
        }
    }

    @Test
    void publishFailsWithoutTheLibraryFile() throws IOException {
        Project lib = Start.load(example("lib"));
        // Only load is called here, so no library file exists when bundleDebugAar runs all its
        // actions.
        Throwable e = assertThrows(RuntimeException.class, () -> Start.run(lib.getTasks().getByName("bundleDebugAar"), null));
        assertEquals("Couldn't find library: libfoo.so", rootCause(e).getMessage());
    }

    @Test
    void publishRejectsBadTypes() throws IOException {
        File lib = example("lib");
        String script = read(new File(lib, "build.gradle"));
        // Script values are lowercase; the enum constant's own spelling is rejected.
        write(new File(lib, "build.gradle"), script.replace("'shared'", "'Shared'"));
        assertEquals("Invalid NdkLibraryType: Shared", rootCause(assertThrows(Exception.class, () -> Start.load(lib))).getMessage());

        // Deleting the assignment leaves foo declared without any type.
        write(new File(lib, "build.gradle"), script.replace("type = 'shared'", ""));
        assertEquals("Ndk library 'foo' is missing the type", rootCause(assertThrows(Exception.class, () -> Start.load(lib))).getMessage());
    }

    @Test
    void consumeWritesAModulePerLibraryOfTheAar() throws IOException {
        // Puts lib-debug.aar where the app example's repository path points.
        Start.publish(example("lib"), out);
        Project app = Start.load(example("app"));
        File modulesDir = Start.consume(app, out);
        assertTrue(Start.ndkBuildArguments(app).contains("NDK_MODULE_PATH=" + modulesDir.getAbsolutePath()));

        String foo = read(new File(modulesDir, "foo/Android.mk"));
        assertTrue(foo.startsWith("include $(CLEAR_VARS)\nLOCAL_MODULE := foo\n"), foo);
        assertTrue(foo.contains("/jni/${TARGET_ARCH_ABI}/libfoo.so\n"), foo);
        assertTrue(foo.contains("LOCAL_EXPORT_C_INCLUDES += "), foo);
        // The exported include folder is the one named after the module, and the block ends with a
        // blank line.
        assertTrue(foo.endsWith("/jni/include/foo\ninclude $(PREBUILT_SHARED_LIBRARY)\n\n"), foo);
        assertTrue(read(new File(modulesDir, "bar/Android.mk")).contains("include $(PREBUILT_STATIC_LIBRARY)"));
    }

    @Test
    void consumeDeletesStaleModulesAndCopiedLibraries() throws IOException {
        Start.publish(example("lib"), out);
        Project app = Start.load(example("app"));
        // A folder the current AARs don't produce, placed among the generated modules.
        File stale = new File(app.getBuildDir(), "intermediates/ndkLibs/debug/stale");
        stale.mkdirs();
        Start.consume(app, out);
        assertFalse(stale.exists());
        // consume copies each prebuilt into obj/arm64-v8a; the cleanup action must leave that
        // folder empty.
        assertEquals(0, new File(Start.ndkBuild(app).getObjFolder(), Start.ABI).list().length);
    }

    @Test
    void consumeJoinsBothTypesSkipsHeaderlessLibrariesAndRejectsTwoSources() throws IOException {
        // foo ships both a shared and a static file with a header; bare has a shared file but no
        // header folder.
        aar("one", "jni/arm64-v8a/libfoo.so", "jni/arm64-v8a/libfoo.a", "jni/include/foo/foo.h", "jni/arm64-v8a/libbare.so");
        File modulesDir = Start.consume(Start.load(app("one")), out);
        // Both foo files join one module, and bare gets none because jni/include/bare is absent.
        assertEquals("[foo]", Arrays.toString(modulesDir.list()));
        String foo = read(new File(modulesDir, "foo/Android.mk"));
        assertTrue(foo.contains("libfoo.so\n") && foo.contains("libfoo.a\n"), foo);

        aar("two", "jni/x86/libfoo.so", "jni/include/foo/foo.h");
        // Each AAR alone is accepted, but two AARs that both provide a shared foo fail while the
        // app is still being evaluated.
        Throwable e = assertThrows(Exception.class, () -> Start.load(app("one", "two")));
        assertEquals("Multiple sources for foo (Shared)", rootCause(e).getMessage());
    }
}
