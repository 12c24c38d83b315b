package com.mivevex.ndklib.in;

import com.mivevex.ndklib.NdkLibraryType;

import java.io.File;
import java.util.List;

/**
 * One prebuilt native library found in an AAR. The lists are stored as passed in, without copying.
 */
public class NdkLibrary {

    private NdkLibraryType type;
    private String name;
    private List<File> includeDirs;
    private List<File> objDirs;


    public NdkLibrary(String name, NdkLibraryType type, List<File> includeDirs, List<File> objDirs) {
        this.name = name;
        this.type = type;
        this.includeDirs = includeDirs;
        this.objDirs = objDirs;
    }

    /**
     * Returns the name of the library.
     * @return library name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the type of the library (shared or static)
     * @return library type
     */
    public NdkLibraryType getType() { return type; }

    /**
     * Returns a list of top-level include directories.
     * @return a list of include directories
     */
    public List<File> getIncludeDirs() { return includeDirs; }

    /**
     * Each directory holds <abi>/lib<name>.<ext>; Android.mk adds the ABI part per target.
     */
    public List<File> getObjDirs() { return objDirs; }

    @Override
    public String toString() {
        return name + " (" + type + ", include=" + includeDirs + ", obj=" + objDirs + ")";
    }
}
