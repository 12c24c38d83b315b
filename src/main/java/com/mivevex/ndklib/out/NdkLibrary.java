/*
 * Holds one native library's name, type and header copy spec, as filled in from the DSL.
 */
package com.mivevex.ndklib.out;

import com.mivevex.ndklib.NdkLibraryType;

import groovy.lang.Closure;

import org.gradle.api.Project;
import org.gradle.api.file.CopySpec;

public class NdkLibrary {
	private Project project;

	private NdkLibraryType type;
	private String name;
	private CopySpec headers;

	public NdkLibrary(String name, Project project) {
		this.name = name;
		this.project = project;
		this.headers = project.copySpec();
	}

	public String getName() {
		return name;
	}

	public NdkLibraryType getType() {
		return type;
	}

	/**
	 * The type is given as a string and resolved by NdkLibraryType's lower-case lookup. While
	 * unset it stays null, and packaging rejects the library.
	 */
	public void setType(String name) {
		this.type = NdkLibraryType.getByLowerCaseName(name);
	}

	public Project getProject() {
		return project;
	}

	public CopySpec getHeaders() {
		return headers;
	}

	/**
	 * Runs the closure against the same headers spec each time, so several headers blocks
	 * configure one spec.
	 */
	public void headers(Closure<CopySpec> closure) {
		closure.setDelegate(headers);
		closure.call();
	}
}
