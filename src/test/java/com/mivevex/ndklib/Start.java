package com.mivevex.ndklib;

import com.android.build.gradle.tasks.ExternalNativeBuildJsonTask;
import com.android.build.gradle.tasks.ExternalNativeBuildTask;
import com.mivevex.ndklib.out.NdkLibraries;
import com.mivevex.ndklib.out.NdkLibrary;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Action;
import org.gradle.api.Describable;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * The start: Gradle 5.6 (ProjectBuilder) and the Android Gradle Plugin 3.4.2 in this JVM load a
 * publishing library and a consuming app, each with this plugin, run the tasks the plugin hooks and
 * print what came out. ndk-build cannot run here: where its output is needed, the library file is
 * written where ndk-build (and AGP's step that copies its output) would put it, and this says so.
 * Arguments: [publisher folder] [consumer folder], by default the examples.
 */
public class Start {
    static final String ABI = "arm64-v8a";
    static File home;

    public static void main(String[] args) {
        try {
            publish(new File(args.length > 0 ? args[0] : "examples/lib"), System.out);
            File app = new File(args.length > 1 ? args[1] : "examples/app");
            System.out.println("== consuming project " + app);
            consume(load(app), System.out);
            System.exit(0); // Gradle leaves its worker threads running
        } catch (Throwable e) {
            System.out.println("\nFAILURE: Build failed with an exception.\n\n* What went wrong:");
            for (Throwable t = e; t != null; t = t.getCause()) {
                System.out.println((t == e ? "" : "> ") + t.getMessage());
            }
            System.exit(1);
        }
    }

    /** Loads dir/build.gradle into Gradle with the stand-in SDK and NDK from stubs/, and evaluates it. */
    static Project load(File dir) throws IOException {
        if (home == null) {
            // AGP writes into the SDK folder, so it gets a copy; AGP finds the NDK in its ndk-bundle.
            home = Files.createTempDirectory("ndklib-start").toFile();
            FileUtils.copyDirectory(new File("stubs/android-sdk"), new File(home, "android-sdk"));
            System.setProperty("android.home", new File(home, "android-sdk").getPath());
        }
        Project project = ProjectBuilder.builder().withProjectDir(dir.getAbsoluteFile()).withName(dir.getName())
                .withGradleUserHomeDir(new File(home, "gradle-home")).build();
        project.getExtensions().getExtraProperties().set("android.builder.sdkDownload", "false");
        project.apply(Collections.singletonMap("from", "build.gradle"));
        ((ProjectInternal) project).evaluate();
        return project;
    }

    /** Runs the task's actions named `only`, or all of them when it is null, as Gradle would. */
    static void run(Task task, String only) {
        task.getOutputs().getFiles().forEach(f -> f.getParentFile().mkdirs());
        for (Action<? super Task> action : task.getActions()) {
            if (only == null || ((Describable) action).getDisplayName().endsWith(only)) {
                try {
                    action.execute(task);
                } catch (RuntimeException e) {
                    throw new RuntimeException("Execution failed for task '" + task.getPath() + "'.", e);
                }
            }
        }
    }

    static List<String> ndkBuildArguments(Project project) {
        Task json = project.getTasks().getByName("generateJsonModelDebug");
        return ((ExternalNativeBuildJsonTask) json).getExternalNativeJsonGenerator().getBuildArguments();
    }

    static ExternalNativeBuildTask ndkBuild(Project project) {
        return (ExternalNativeBuildTask) project.getTasks().getByName("externalNativeBuildDebug");
    }

    static void write(File file, PrintStream out) throws IOException {
        FileUtils.touch(file);
        out.println("ndk-build stand-in wrote " + file);
    }

    /** Publishing side: ndk-build's arguments, then the AAR that bundleDebugAar writes. */
    static File publish(File dir, PrintStream out) throws IOException {
        out.println("== publishing library " + dir);
        Project project = load(dir);
        out.println("ndk-build arguments: " + ndkBuildArguments(project));
        File objDir = new File(ndkBuild(project).getObjFolder(), ABI);
        for (NdkLibrary lib : project.getExtensions().getByType(NdkLibraries.class).getLibraries()) {
            String name = "lib" + lib.getName() + "." + lib.getType().getFileExtension();
            write(new File(objDir, name), out);
            if (lib.getType() == NdkLibraryType.Shared) {
                write(new File(project.getBuildDir(), "intermediates/library_and_local_jars_jni/debug/" + ABI + "/" + name), out);
            }
        }
        Task bundle = project.getTasks().getByName("bundleDebugAar");
        run(bundle, null);
        File aar = bundle.getOutputs().getFiles().getSingleFile();
        out.println(bundle.getPath() + " wrote " + aar + ":");
        try (ZipFile zip = new ZipFile(aar)) {
            zip.stream().filter(e -> e.getName().startsWith("jni/")).forEach(e -> out.println("  " + e.getName()));
        }
        return aar;
    }

    /** Consuming side: ndk-build's arguments, the Android.mk modules, and the cleanup of their copies. */
    static File consume(Project project, PrintStream out) throws IOException {
        out.println("ndk-build arguments: " + ndkBuildArguments(project));
        ExternalNativeBuildTask build = ndkBuild(project);
        run(project.getTasks().getByName("generateJsonModelDebug"), "prepareJniLibraries");
        File modulesDir = new File(project.getBuildDir(), "intermediates/ndkLibs/debug");
        File objDir = new File(build.getObjFolder(), ABI);
        List<File> copies = new ArrayList<>();
        for (File module : modulesDir.listFiles()) {
            File androidMk = new File(module, "Android.mk");
            out.println(androidMk + ":");
            for (String line : Files.readAllLines(androidMk.toPath(), StandardCharsets.UTF_8)) {
                out.println("  " + line);
                String srcPrefix = "LOCAL_SRC_FILES += ";
                if (line.startsWith(srcPrefix)) {
                    // ndk-build copies a prebuilt module's file into the obj folder.
                    File src = new File(line.substring(srcPrefix.length()).replace("${TARGET_ARCH_ABI}", ABI));
                    File copy = new File(objDir, src.getName());
                    copies.add(copy);
                    FileUtils.copyFile(src, copy);
                }
            }
        }
        out.println("ndk-build stand-in copied the prebuilt modules to " + copies);
        run(build, "cleanup precompiled libraries");
        for (File copy : copies) {
            out.println(build.getPath() + ": " + copy.getName() + (copy.exists() ? " is still there" : " deleted"));
        }
        return modulesDir;
    }
}
