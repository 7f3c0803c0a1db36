/*
 * Gives a single plugin its own URLClassLoader over a list of jar paths. The loader is named after
 * the plugin id, and the jar list is kept alongside the URLs so callers can read it back or add
 * jars later.
 */
package com.evdero.common.plugin;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Classloader for a single plugin. Each plugin gets its own loader over its jars.
 */
public
class PluginClassLoader extends URLClassLoader {
    @Getter
    private final String pluginId;

    private final List< Path > jarPaths = new ArrayList<>();

    static {
        // Must run in this subclass's static initializer so that class loading can lock per class
        // name instead of on the whole loader.
        registerAsParallelCapable();
    }

    public PluginClassLoader(String pluginId, List< Path > jars, ClassLoader parent) throws IOException {
        // Every URL is built from the jars before the superclass is initialised, so any jar whose
        // path cannot be converted fails construction with IOException.
        super("sqlife-plugin-" + pluginId, toUrls(jars), parent);
        this.pluginId = pluginId;
        this.jarPaths.addAll(jars);
    }

    public List< Path > getJarPaths() {
        return List.copyOf(jarPaths);
    }

    public synchronized void appendJar(Path jar) throws IOException {
        // Skips a path already present by Path equality, so the same jar is never added twice. The
        // method is synchronized so the check and the two updates happen together.
        if (this.jarPaths.contains(jar)) return;
        addURL(jar.toUri().toURL());
        this.jarPaths.add(jar);
    }

    private static
    URL[] toUrls(List< Path > jars) throws IOException {
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < jars.size(); i++) {
            urls[i] = jars.get(i).toUri().toURL();
        }
        return urls;
    }
}
