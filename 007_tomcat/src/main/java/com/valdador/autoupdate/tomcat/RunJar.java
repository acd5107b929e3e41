/*
 * Reads the Main-Class name from the jar's manifest, then loads that class through a URL class
 * loader whose only classpath entry is the jar and whose parent is this class's own loader. The
 * consumer receives the loaded class while that loader is still open.
 */
package com.valdador.autoupdate.tomcat;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.SneakyThrows;

@AllArgsConstructor
public class RunJar {

    @NonNull
    private final File source;

    /**
     * Loads the jar's Main-Class in a dedicated class loader and hands it to the consumer.
     * The class loader is closed once the consumer returns.
     */
    @SneakyThrows
    public void invoke(Consumer<Class<?>> consumer) {
        ClassLoader parent = getClass().getClassLoader();
        String mainClass = mainClass();
        URL[] classpath = new URL[]{source.toURI().toURL()};
        try (URLClassLoader child = new URLClassLoader(classpath, parent)) {
            Class<?> classToLoad = child.loadClass(mainClass);
            consumer.accept(classToLoad);
        }
    }

    private String mainClass() throws IOException {
        try (JarFile jar = new JarFile(source)) {
            Manifest manifest = jar.getManifest();
            // A jar without a manifest fails here with an IOException, which invoke rethrows
            // unchecked through SneakyThrows.
            if (manifest == null) {
                throw new IOException("No manifest in " + source);
            }
            return manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
        }
    }

}
