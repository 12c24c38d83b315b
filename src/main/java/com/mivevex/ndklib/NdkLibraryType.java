/*
 * Two kinds of prebuilt native library; lookup matches the lower-case constant name exactly and
 * otherwise throws IllegalArgumentException, and the file extension is so for Shared and a for
 * Static.
 */
package com.mivevex.ndklib;

public enum NdkLibraryType {
    Shared, Static;

    public static NdkLibraryType getByLowerCaseName(String name) {
        for (NdkLibraryType type : values()) {
            if (type.name().toLowerCase().equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid NdkLibraryType: " + name);
    }

    public String getLowerCaseName() {
        return name().toLowerCase();
    }

    public String getFileExtension() {
        return this == Shared ? "so" : "a";
    }

}
