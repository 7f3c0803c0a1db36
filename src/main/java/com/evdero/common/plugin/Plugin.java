package com.evdero.common.plugin;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Defines a plugin that can add new data types or interfaces to the application.
 * Each plugin represents a self-contained module with its own lifecycle.
 */
public
interface Plugin {
    /**
     * @return unique identifier for this plugin
     */
    String getName();

    default String getDisplayName() {
        return getName();
    }

    default String getVersion() {
        return "1.0";
    }

    /**
     * Reports the size of the folder holding the plugin's code: a jar file is swapped for its
     * parent directory. Returns "?" when the location can't be resolved or read.
     */
    default String getSize() {
        try {
            URL location = this.getClass().getProtectionDomain().getCodeSource().getLocation();
            Path path = Path.of(location.toURI());
            if (Files.isRegularFile(path)) {
                path = path.getParent();
            }
            if (path != null && Files.isDirectory(path)) {
                long totalSize = calculateFolderSize(path);
                return formatSize(totalSize);
            }
        } catch (URISyntaxException | IOException e) {
            // ignore
        }
        return "?";
    }

    private
    long calculateFolderSize(Path folder) throws IOException {
        // The walk stream holds open directory handles, so it is closed by try-with-resources.
        try (Stream< Path > walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile)
                       .mapToLong(p -> {
                           try {
                               return Files.size(p);
                           } catch (IOException e) {
                               // A file that can't be measured counts as zero instead of failing
                               // the whole sum.
                               return 0L;
                           }
                       })
                       .sum();
        }
    }

    private
    String formatSize(long bytes) {
        if (bytes < 1024L) {
            return bytes + " B";
        }
        // Power of 1024 picks the unit letter, for example 5,000,000 bytes gives exp 2 and "4.8
        // M"; values under 1024 never get here, so exp is at least 1.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format("%.1f %s", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }

    default String getProvider() {
        return "";
    }

    default String getCategory() {
        return "";
    }

    default String getDescription() {
        return "";
    }

    /**
     * Called when the plugin is loaded into the application.
     * Use this to initialize resources, register components, etc.
     */
    void onLoad();

    /**
     * Called when the plugin is unloaded from the application.
     * Use this to clean up resources, deregister components, etc.
     */
    void onUnload();
}
