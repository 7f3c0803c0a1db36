package com.evdero.common.plugin;

/**
 * View-model for a plugin row in the Plugins catalog tab.
 *
 * @param id             plugin id, empty when not yet installed
 * @param name           display name
 * @param version        semantic version
 * @param size           human-readable size, e.g. "4.2 MB"
 * @param provider       publisher name
 * @param category       plugin category
 * @param description    long description
 * @param changes        changelog notes
 * @param downloadUrl    where to fetch the package when the user clicks Install;
 *                       null/empty means "no package available"
 * @param installed      true once the plugin is installed
 * @param loaded         true once the plugin is loaded into the running classpath
 * @param hasTab         true when the plugin contributes a UI tab
 * @param source         origin URL (populated for installed plugins)
 * @param errorMessage   load error, null when healthy
 * @param upgradeVersion newer version offered by the channel, or null when up to date
 * @param requiredVersion   minimum required version, or null when no requirement
 * @param upgradeRequiredVersion   minimum required version of the upgrade, or null when no requirement
 * @param currentAppVersion the current application version (used for requirement checks)
 * @param requirementMet    whether the version requirement is satisfied
 */
public
record PluginCatalogItem(
        String id,
        String name,
        String version,
        String size,
        String provider,
        String category,
        String description,
        String changes,
        String downloadUrl,
        boolean installed,
        boolean loaded,
        boolean hasTab,
        String source,
        String errorMessage,
        String upgradeVersion,
        String requiredVersion,
        String upgradeRequiredVersion,
        String currentAppVersion,
        boolean requirementMet
) {
    public
    boolean upgradeAvailable() {
        return upgradeVersion != null && !upgradeVersion.isBlank();
    }

    public
    boolean requirementUnsatisfied() {
        // Uses the stored requirementMet flag, not meetRequirement.
        return requiredVersion != null && !requiredVersion.isBlank() && !requirementMet;
    }

    /**
     * Compares dotted numeric versions part by part, padding the shorter with zeros, so "2.1"
     * meets "2.1.0" and "2.10" beats "2.9". A missing version on either side counts as met; a
     * non-numeric part throws NumberFormatException.
     */
    public
    boolean meetRequirement(String currentAppVersion) {
        if (requiredVersion == null || requiredVersion.isBlank()) return true;
        if (currentAppVersion == null || currentAppVersion.isBlank()) return true;

        String[] current = currentAppVersion.split("\\.");
        String[] required = requiredVersion.split("\\.");
        int length = Math.max(current.length, required.length);
        for (int i = 0; i < length; i++) {
            int curr = (i < current.length) ? Integer.parseInt(current[i]) : 0;
            int req = (i < required.length) ? Integer.parseInt(required[i]) : 0;
            if (curr < req) return false;
            if (curr > req) return true;
        }
        return true;
    }
}
