/*
 * Backs the ndkLibs DSL block through Groovy's missing-property and missing-method hooks. Any
 * unknown name creates or returns an NdkLibrary of that name. A call with one closure runs the
 * closure with that library as its delegate. Libraries keep insertion order, which sets the
 * APP_MODULES order.
 */
package com.mivevex.ndklib.out;

import groovy.lang.Closure;
import groovy.lang.MissingMethodException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.api.Project;

public class NdkLibraries {
	private Project project;
	private Map<String, NdkLibrary> ndkLibraries;

	public NdkLibraries(Project project) {
		ndkLibraries = new LinkedHashMap<>();
		this.project = project;
	}

	public Collection<NdkLibrary> getLibraries() {
		return ndkLibraries.values();
	}

	public NdkLibrary getLibrary(String name) {
		// A repeated name returns the existing library, so later blocks extend it rather than
		// replace it.
		if (!ndkLibraries.containsKey(name)) {
			ndkLibraries.put(name, new NdkLibrary(name, project));
		}
		return ndkLibraries.get(name);
	}

	public Object propertyMissing(String name) {
		return getLibrary(name);
	}

	public Object methodMissing(String name, Object arguments) {
		Object[] args = (Object[]) arguments;
		if (args.length == 1 && args[0] instanceof Closure) {
			NdkLibrary ndkLib = getLibrary(name);

			Closure closure = (Closure) args[0];
			closure.setDelegate(ndkLib);
			closure.call();
			return ndkLib;
		} else {
			// Any other call shape, such as no arguments or a non-closure argument, is reported as
			// an ordinary missing method.
			throw new MissingMethodException(name, getClass(), args);
		}

	}
}
