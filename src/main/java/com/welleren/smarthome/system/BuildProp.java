/*
 * Loads system/build.prop into a Properties object for lookups by name with a default.
 */
package com.welleren.smarthome.system;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class BuildProp {
    private final Properties properties = new Properties();


    private BuildProp() throws IOException {
        // The stream is closed by try-with-resources; a read failure propagates as IOException.
        try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
            properties.load(in);
        }
    }


    public String getProperty(String name, String defaultValue) {
        // Returns defaultValue when the name is absent.
        return properties.getProperty(name, defaultValue);
    }


    // Reads system/build.prop anew on every call
    public static BuildProp getInstance() throws IOException {
        return new BuildProp();
    }
}
