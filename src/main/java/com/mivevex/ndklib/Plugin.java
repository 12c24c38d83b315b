/*
 * Gradle entry point that applies the import hooks and then the export hooks to the same project.
 */
package com.mivevex.ndklib;

import com.mivevex.ndklib.in.ImportPlugin;
import com.mivevex.ndklib.out.ExportPlugin;

import org.gradle.api.Project;

public class Plugin implements org.gradle.api.Plugin<Project> {
    @Override
    public void apply(Project project) {
        new ImportPlugin().apply(project);
        new ExportPlugin().apply(project);
    }
}
