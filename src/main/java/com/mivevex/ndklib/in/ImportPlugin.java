/*
 * Lets ndk-build import prebuilt native libraries shipped inside dependency AARs as modules. After
 * evaluation it takes the variants of whichever Android plugin is applied and adds an
 * NDK_MODULE_PATH argument pointing at a per-variant directory. It then scans exploded AARs for
 * jni/<abi>/lib<name>.so or .a files that have a matching jni/include/<name> folder. For each
 * native build task paired with its JSON configuration task, it writes one Android.mk per library
 * name, at configuration time and again before the JSON task runs. After the build it deletes
 * those library files from the object folder.
 */
package com.mivevex.ndklib.in;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.AppPlugin;
import com.android.build.gradle.LibraryExtension;
import com.android.build.gradle.LibraryPlugin;
import com.android.build.gradle.TestExtension;
import com.android.build.gradle.TestPlugin;
import com.android.build.gradle.api.BaseVariant;
import com.android.build.gradle.internal.publishing.AndroidArtifacts;
import com.android.build.gradle.internal.scope.VariantScope;
import com.android.build.gradle.tasks.ExternalNativeBuildJsonTask;
import com.android.build.gradle.tasks.ExternalNativeBuildTask;
import com.google.common.base.Charsets;
import com.google.common.collect.SortedSetMultimap;
import com.google.common.collect.TreeMultimap;
import com.google.common.io.Files;
import com.mivevex.ndklib.NdkLibraryType;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.result.ResolvedArtifactResult;
import org.gradle.api.internal.tasks.AbstractTaskDependencyResolveContext;
import org.gradle.api.internal.tasks.DefaultTaskContainer;
import org.gradle.api.tasks.TaskProvider;
import org.joor.Reflect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportPlugin implements Plugin<Project> {
    private static Logger log = LoggerFactory.getLogger("ndklib.dependency");
    /**
     * Fixed list of ABI folder names, searched both in each AAR's jni directory and in the build
     * task's object folder; files under any other ABI folder are neither imported nor cleaned up.
     */
    private static String[] ALL_ABIS = new String[] {
            "armeabi", "armeabi-v7a", "arm64-v8a", "x86", "x86_64", "mips", "mips64"
    };

    @Override
    public void apply(Project project) {
        // Runs once the build script has been evaluated and the Android plugin configured; the
        // library plugin is checked first, then the app plugin, then the test plugin, and only the
        // first match is hooked.
        project.afterEvaluate(new Action<Project>() {
            @Override
            public void execute(Project project) {
                try {
                    if (project.getPlugins().hasPlugin(LibraryPlugin.class)) {
                        hook(
                                project,
                                project.getExtensions().getByType(LibraryExtension.class).getLibraryVariants()
                        );
                    } else if (project.getPlugins().hasPlugin(AppPlugin.class)) {
                        hook(
                                project,
                                project.getExtensions().getByType(AppExtension.class).getApplicationVariants()
                        );
                    } else if (project.getPlugins().hasPlugin(TestPlugin.class)) {
                        hook(
                                project,
                                project.getExtensions().getByType(TestExtension.class).getApplicationVariants()
                        );
                    } else {
                        // With none of the three Android plugins applied nothing is hooked; only
                        // an error is logged and the build continues.
                        log.error("Plugin disabled on project '" + project.getName() + ": Depends on Android plugin");
                    }
                } catch (Exception e) {
                    // Checked exceptions from hook, such as IOException, are rethrown unchecked so
                    // they fail the evaluation callback.
                    throw new RuntimeException(e);
                }
            }
        });
    }


    /**
     * Works one variant at a time: the module directory is build/intermediates/ndkLibs/<variant>,
     * so a variant named debug uses build/intermediates/ndkLibs/debug, and every paired native
     * build task of that variant gets the same regeneration and cleanup actions.
     */
    private void hook(Project project, Collection<? extends BaseVariant> variants) throws IOException {
        for (BaseVariant variant : variants) {
            final File modulesDir = new File(project.getBuildDir(), "intermediates/ndkLibs/" + variant.getName());
            // The VariantScope is reached reflectively through getVariantData().getScope() on the
            // variant object; it supplies both the ndk-build argument list and the artifact
            // collection scanned for AARs.
            final VariantScope variantScope = Reflect.on(variant).call("getVariantData").call("getScope").get();
            // ndk-build resolves $(call import-module,<name>) as
            // <NDK_MODULE_PATH>/<name>/Android.mk, which is exactly the layout the Runnable below
            // writes.
            variantScope.getVariantConfiguration()
                    .getExternalNativeBuildOptions()
                    .getExternalNativeNdkBuildOptions()
                    .getArguments()
                    .add("NDK_MODULE_PATH="+modulesDir.getAbsolutePath());

            // Only build tasks for which getNativeBuildTasks found a JSON configuration task are
            // hooked; build tasks left out of that map get no Android.mk regeneration and no
            // cleanup.
            for (Map.Entry<ExternalNativeBuildTask,ExternalNativeBuildJsonTask> entry : getNativeBuildTasks(variant).entrySet()) {
                final ExternalNativeBuildTask buildTask = entry.getKey();
                final ExternalNativeBuildJsonTask configTask = entry.getValue();
                final List<NdkLibrary> allNdkLibraries = findAllNdkLibraries(variantScope);

                // Each library name gets its own subdirectory, and anything else already in modulesDir
                // is deleted as stale.
                final Runnable genAndroidMk = () -> {
                    // Created first so listFiles below sees the current entries; a null listing is
                    // still tolerated and simply leaves nothing to delete.
                    modulesDir.mkdirs();

                    // Starts as every existing entry and loses each library's directory as it is
                    // written, so what remains afterwards is stale, for example the folder of a
                    // library whose AAR was dropped.
                    Set<File> filesToDelete = new TreeSet<>();
                    File[] existingFiles = modulesDir.listFiles();
                    if (existingFiles != null) {
                        filesToDelete.addAll(Arrays.asList(existingFiles));
                    }
                    for (NdkLibrary lib : allNdkLibraries) {
                        File moduleDir = new File(modulesDir, lib.getName());
                        filesToDelete.remove(moduleDir);

                        File androidMkFile = new File(moduleDir, "Android.mk");
                        StringWriter androidMkContent = new StringWriter();
                        boolean needsRewrite = true;
                        try {
                            // Every library of this name, so a name shipped as both types keeps
                            // both modules in its one Android.mk.
                            genAndroidMk(new PrintWriter(androidMkContent), allNdkLibraries.stream().filter(l -> l.getName().equals(lib.getName())).collect(Collectors.toList()));
                        } catch (Exception e) {
                            throw new RuntimeException("Failed to prepare Android.mk contents", e);
                        }
                        try {
                            // The file is rewritten only when the generated text differs from what
                            // is on disk, so an unchanged Android.mk keeps its modification time;
                            // any read failure, such as a missing file, leaves needsRewrite true.
                            if (androidMkContent.toString().equals(Files.toString(androidMkFile, Charsets.UTF_8))) {
                                needsRewrite = false;
                            }
                        } catch (Exception e) {
                            // Probably the file is missing
                        }
                        if (needsRewrite) {
                            try {
                                // The parent is the per-library directory, which does not yet
                                // exist the first time a library appears.
                                androidMkFile.getParentFile().mkdirs();
                                Files.write(androidMkContent.toString(), androidMkFile, Charsets.UTF_8);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                    // Deletion comes after all libraries are written, so a directory still in use
                    // is never removed; deleteQuietly removes whole directories and swallows
                    // failures.
                    for (File f : filesToDelete) {
                        FileUtils.deleteQuietly(f);
                    }
                };

                // Run immediately during afterEvaluate so the Android.mk files exist from
                // configuration time onward.
                genAndroidMk.run();

                // Run again as the first action of the JSON configuration task, so the module
                // files are in place and regenerated from the same library list whenever that task
                // executes.
                configTask.doFirst("prepareJniLibraries", task -> genAndroidMk.run());

                // After the native build, removes lib<name>.so or lib<name>.a for every imported
                // library and every listed ABI; File.delete just returns false where no such file
                // exists.
                buildTask.doLast("cleanup precompiled libraries", new Action<Task>() {
                    @Override
                    public void execute(Task task) {
                        File objDir = buildTask.getObjFolder();
                        for (NdkLibrary lib : allNdkLibraries) {
                            for (String abi : ALL_ABIS) {
                                // For a shared library foo and ABI x86 this is
                                // <objDir>/x86/libfoo.so.
                                File libFile = new File(new File(objDir, abi), "lib" + lib.getName() + "." + lib.getType().getFileExtension());
                                libFile.delete();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Pairs each native build task with its JSON configuration task by scanning dependsOn for a
     * task-creating provider of type ExternalNativeBuildJsonTask, then visiting that provider's
     * build dependencies so the resolve context's add receives the task instance. Build tasks
     * without such a dependency are absent from the result, and the map holds one JSON task per
     * build task, the last one added.
     */
    private Map<ExternalNativeBuildTask, ExternalNativeBuildJsonTask> getNativeBuildTasks(BaseVariant variant) throws IOException {
        Map<ExternalNativeBuildTask, ExternalNativeBuildJsonTask> ret = new HashMap<>();

        for (TaskProvider<ExternalNativeBuildTask> externalNativeBuildTaskTaskProvider : variant.getExternalNativeBuildProviders()) {
            // get() realizes the lazily registered build task so its dependsOn set can be
            // inspected.
            ExternalNativeBuildTask buildTask = externalNativeBuildTaskTaskProvider.get();
            for (Object dependency : buildTask.getDependsOn()) {
                if (dependency instanceof DefaultTaskContainer.TaskCreatingProvider &&
                        ((DefaultTaskContainer.TaskCreatingProvider) dependency).getType().equals(ExternalNativeBuildJsonTask.class)) {
                    @SuppressWarnings("unchecked")
                    DefaultTaskContainer.TaskCreatingProvider<ExternalNativeBuildJsonTask> externalNativeBuildJsonTaskProvider
                            = (DefaultTaskContainer.TaskCreatingProvider<ExternalNativeBuildJsonTask>) dependency;
                    externalNativeBuildJsonTaskProvider.maybeVisitBuildDependencies(new AbstractTaskDependencyResolveContext() {
                        @Override
                        public void add(Object dependency) {
                            // Other dependencies reported by the provider are ignored; only the
                            // JSON task itself becomes the map value.
                            if (dependency instanceof ExternalNativeBuildJsonTask) {
                                ret.put(buildTask, (ExternalNativeBuildJsonTask) dependency);
                            }
                        }

                        @Nullable
                        @Override
                        public Task getTask() {
                            // Reports the build task as the one whose dependencies are being
                            // resolved.
                            return buildTask;
                        }
                    });
                }
            }
        }

        return ret;
    }

    /**
     * Collects importable libraries from the variant's external compile-classpath dependencies in
     * exploded AAR form. Results are keyed name:type in a TreeMap, so the list is ordered by that
     * key, for example bar:Static before foo:Shared, and a name found with both types yields two
     * entries.
     */
    private static List<NdkLibrary> findAllNdkLibraries(VariantScope variantScope) {
        Map<String, NdkLibrary> allLibraries = new TreeMap<>();
        Set<ResolvedArtifactResult> aars = variantScope.getArtifactCollection(AndroidArtifacts.ConsumedConfigType.COMPILE_CLASSPATH, AndroidArtifacts.ArtifactScope.EXTERNAL, AndroidArtifacts.ArtifactType.EXPLODED_AAR).getArtifacts();

        for (ResolvedArtifactResult aar : aars) {
            // Per-AAR map from library name to the set of types found; a library present in
            // several ABI folders is recorded once per type because the values form a set.
            SortedSetMultimap<String,NdkLibraryType> multimap = TreeMultimap.create();
            File jniDir = new File(aar.getFile(), "jni");
            // AARs without a jni directory contribute nothing.
            if (!jniDir.isDirectory()) {
                continue;
            }

            for (String abi : ALL_ABIS) {
                File abiDir = new File(jniDir, abi);
                if (abiDir.isDirectory()) {
                    for (File libFile : abiDir.listFiles()) {
                        String libName = libFile.getName();
                        if (libFile.isFile() && libName.startsWith("lib") && libName.endsWith(".so")) {
                            // Strips the lib prefix and the three-character .so suffix: libfoo.so
                            // has 9 characters, so substring(3, 6) gives foo.
                            multimap.put(libName.substring(3, libName.length() - 3), NdkLibraryType.Shared);
                        }
                        if (libFile.isFile() && libName.startsWith("lib") && libName.endsWith(".a")) {
                            // Same for static archives with a two-character suffix: libbar.a has 8
                            // characters, so substring(3, 6) gives bar.
                            multimap.put(libName.substring(3, libName.length() - 2), NdkLibraryType.Static);
                        }
                    }
                }
            }

            File includeDir = new File(jniDir, "include");
            for (String libname : multimap.keySet()) {
                File libIncludeDir = new File(includeDir, libname);
                // A library is imported only when the AAR also ships headers under
                // jni/include/<name>; binaries without that folder are skipped.
                if (!libIncludeDir.isDirectory()) {
                    continue;
                }

                for (NdkLibraryType type : multimap.get(libname)) {
                    String key = libname + ":" + type;
                    // The same name and type found in two different AARs fails the build instead
                    // of one entry replacing the other.
                    if (allLibraries.containsKey(key)) {
                        throw new IllegalArgumentException("Multiple sources for " + libname + " (" + type + ")");
                    }
                    // Single-element lists: the header folder, and the AAR's jni directory under
                    // which the ABI folders sit.
                    allLibraries.put(key, new NdkLibrary(
                            libname,
                            type,
                            Arrays.asList(libIncludeDir),
                            Arrays.asList(jniDir)
                    ));
                }
            }
        }
        return new ArrayList<>(allLibraries.values());
    }

    /**
     * Writes one prebuilt-module block per library; a name shipped as both types gets two blocks
     * with the same LOCAL_MODULE. For shared library foo from /x/jni the block sets LOCAL_MODULE
     * := foo and LOCAL_SRC_FILES += /x/jni/${TARGET_ARCH_ABI}/libfoo.so, exports its header
     * folder, then includes $(PREBUILT_SHARED_LIBRARY).
     */
    private static void genAndroidMk(PrintWriter writer, List<NdkLibrary> libraries) {
        for (NdkLibrary lib : libraries) {
            // CLEAR_VARS resets the LOCAL_ variables, so the += lines below start empty in each
            // block.
            writer.println("include $(CLEAR_VARS)");
            writer.println("LOCAL_MODULE := " + lib.getName());
            for (File objDir : lib.getObjDirs()) {
                // ${TARGET_ARCH_ABI} is written literally and expanded by ndk-build for each ABI
                // it builds, so one line covers every ABI folder.
                writer.println("LOCAL_SRC_FILES += " + objDir.getAbsolutePath() + "/${TARGET_ARCH_ABI}/lib" + lib.getName() + "." + lib.getType().getFileExtension());
            }
            for (File includeDir : lib.getIncludeDirs()) {
                // Exported include paths are added to the compile flags of any module that depends
                // on this one.
                writer.println("LOCAL_EXPORT_C_INCLUDES += " + includeDir);
            }
            if (lib.getType() == NdkLibraryType.Shared) {
                writer.println("include $(PREBUILT_SHARED_LIBRARY)");
            } else if (lib.getType() == NdkLibraryType.Static) {
                writer.println("include $(PREBUILT_STATIC_LIBRARY)");
            } else {
                throw new UnsupportedOperationException("Library type " + lib.getType());
            }
            writer.println();
        }
    }
}
