/*
 * Lets a build declare native libraries in an "ndkLibs" block and packs them into each Android
 * library variant's AAR. Declarations are read only after project evaluation. For each variant,
 * the declared names are passed to ndk-build as APP_MODULES. Each library's headers go under
 * jni/include/<name>. Static libraries are copied from the native build's object folder into jni.
 * A final action on the packaging task fails the build when a library file is missing from its
 * inputs.
 */
package com.mivevex.ndklib.out;

import com.android.build.gradle.LibraryExtension;
import com.android.build.gradle.LibraryPlugin;
import com.android.build.gradle.api.LibraryVariant;
import com.android.build.gradle.internal.scope.VariantScope;
import com.android.build.gradle.tasks.ExternalNativeBuildTask;
import com.mivevex.ndklib.NdkLibraryType;

import java.io.File;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.file.CopySpec;
import org.gradle.api.tasks.TaskProvider;
import org.gradle.api.tasks.bundling.Zip;
import org.joor.Reflect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExportPlugin implements Plugin<Project> {

	Logger log = LoggerFactory.getLogger("ndklib.publish");

	@Override
	public void apply(Project project) {

		NdkLibraries ndkLibs = project.getExtensions().create("ndkLibs", NdkLibraries.class, project);

		// Deferred so that the android block and every ndkLibs declaration in the build script
		// have been applied before variants are read.
		project.afterEvaluate(new Action<Project>() {
			@Override
			public void execute(Project project) {
				// Without the Android library plugin there is no LibraryExtension or library
				// variant to work on, so the plugin logs the problem and adds nothing.
				if (!project.getPlugins().hasPlugin(LibraryPlugin.class)) {
					log.error("Plugin disabled on project '" + project.getName() + ": Depends on 'com.android.library'.");
					return;
				}
				LibraryExtension androidLibrary = project.getExtensions().getByType(LibraryExtension.class);

				for (LibraryVariant variant : androidLibrary.getLibraryVariants()) {

					// We're using some private APIs here. Sorry 'bout that

					VariantScope variantScope = Reflect.on(variant).call("getVariantData").call("getScope").get();
					Zip aarTask = variant.getPackageLibraryProvider().get();

					// For example, libraries "foo" then "bar" add the ndk-build argument
					// "APP_MODULES=foo bar", in declaration order.
					variantScope.getVariantConfiguration().getExternalNativeBuildOptions().getExternalNativeNdkBuildOptions().getArguments().add("APP_MODULES=" + ndkLibs.getLibraries().stream().map(l -> l.getName()).collect(Collectors.joining(" ")));

					for (NdkLibrary ndkLib : ndkLibs.getLibraries()) {

						if (ndkLib.getType() == null) {
							throw new IllegalArgumentException("Ndk library '" + ndkLib.getName() + "' is missing the type");
						}

						String includeDir = "jni/include/" + ndkLib.getName();

						aarTask.with(ndkLib.getHeaders().into(includeDir));

						for (TaskProvider<ExternalNativeBuildTask> externalNativeBuildProvider : variant.getExternalNativeBuildProviders()) {
							ExternalNativeBuildTask externalNativeBuildTask = externalNativeBuildProvider.get();

							// For example, a library named "foo" is expected as "libfoo." followed
							// by its type's file extension.
							String libFilename = "lib" + ndkLib.getName() + "." + ndkLib.getType().getFileExtension();

							if (ndkLib.getType() == NdkLibraryType.Static) {
								CopySpec libCopySpec = project.copySpec().from(externalNativeBuildTask.getObjFolder());
								libCopySpec.include("*/" + libFilename);
								libCopySpec.setIncludeEmptyDirs(false);

								aarTask.with(libCopySpec.into("jni"));
							}

							// This check is added once per library for every native build
							// provider, so the same file name can be checked more than once.
							aarTask.doLast(new Action<Task>() {
								@Override
								public void execute(Task task) {
									boolean found = false;

									// Only file names are compared. A file with the expected name
									// in any input folder counts as found.
									for (File f : task.getInputs().getSourceFiles().getFiles()) {
										if (f.getName().equals(libFilename)) {
											found = true;
											break;
										}
									}

									if (!found) {
										throw new RuntimeException("Couldn't find library: " + libFilename);
									}
								}
							});
						}
					}
				}
			}
		});
	}

}
