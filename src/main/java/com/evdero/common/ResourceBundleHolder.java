package com.evdero.common;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.spi.ResourceBundleProvider;

/**
 * Class holding the resource bundle whose keys and texts are used for translation,
 * combined with any bundles contributed by registered plugin providers.
 */
public class ResourceBundleHolder {
    /** The currently active merged bundle. Contains the main bundle with any
     *  registered plugin bundles layered over it. */
    public static volatile ResourceBundle bundle;

    /** The main (non-plugin) resource bundle, kept separately so the merged
     *  bundle can be rebuilt when plugins are registered/removed. */
    private static ResourceBundle mainBundle;

    /** Plugin providers registered to contribute translations. */
    private static final List<ResourceBundleProvider> pluginProviders = new CopyOnWriteArrayList<>();

    /** Cached aggregate bundle built from all plugin providers. */
    private static volatile ResourceBundle pluginAggregate;

    static {
        // Loaded once at class initialisation; a missing "lang/lang" bundle throws here and the
        // class cannot be initialised at all.
        mainBundle = ResourceBundle.getBundle("lang/lang", Locale.getDefault());
        bundle = mainBundle;
    }

    public static String tr(String key) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key is returned wrapped in exclamation marks, so untranslated text shows
            // up visibly instead of failing.
            return "!" + key + "!";
        }
    }

    /**
     * Returns a bundle for the given tag without changing the active bundle or the default locale.
     */
    public static ResourceBundle forLanguageTag(String languageTag) {
        return ResourceBundle.getBundle("lang/lang", Locale.forLanguageTag(languageTag));
    }

    public static String tr(String key, String defaultValue) {
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return defaultValue;
        }
    }

    // ── Plugin bundle layering ────────────────────────────────────────────────

    /**
     * Registers a {@link ResourceBundleProvider} whose bundle will be layered
     * over the main application bundle. Keys found in a plugin bundle take
     * precedence; all other keys are looked up in the main bundle.
     *
     * <p>If multiple providers are registered, they are checked in registration
     * order (first registered, first consulted).</p>
     *
     * @param provider the provider to register
     */
    public static void registerPluginProvider(ResourceBundleProvider provider) {
        pluginProviders.add(provider);
        rebuildBundle();
    }

    /**
     * Removes a previously registered {@link ResourceBundleProvider}.
     * The merged bundle is rebuilt without this provider.
     *
     * @param provider the provider to remove
     */
    public static void removePluginProvider(ResourceBundleProvider provider) {
        pluginProviders.remove(provider);
        rebuildBundle();
    }

    /**
     * Rebuilds the internal plugin aggregate bundle and the merged bundle
     * from scratch based on the current set of registered providers and
     * the current main bundle.
     */
    private static void rebuildBundle() {
        // With no providers the main bundle is used directly, with no composite wrapper.
        if (pluginProviders.isEmpty()) {
            pluginAggregate = null;
            bundle = mainBundle;
        } else {
            // The aggregate captures the default locale at rebuild time; after a language change
            // it is recreated so plugins resolve in the new locale.
            pluginAggregate = new AggregateBundle(pluginProviders, Locale.getDefault());
            bundle = new CompositeBundle(mainBundle, pluginAggregate);
        }
    }

    /**
     * Changes the language and reloads the main bundle. A null or blank value
     * selects the language of the current default locale.
     */
    public static void changeLang(String languageLocale) {
        if (languageLocale == null || languageLocale.isBlank()) {
            languageLocale = Locale.getDefault().getLanguage();
            // For Chinese only CN and TW are distinguished; any other region falls back to US
            // English.
            if (languageLocale.equals("zh")) {
                if (Locale.getDefault().getCountry().equals("CN")) {
                    languageLocale = "zh-CN";
                } else if (Locale.getDefault().getCountry().equals("TW")) {
                    languageLocale = "zh-TW";
                } else
                    languageLocale = "en_US";
            }
        }

        // Accepts both "zh_CN" and "zh-TW" style separators; "de" gives lang "de" with an empty
        // country.
        String lang = languageLocale.split("[_\\-]")[0];
        String country = languageLocale.split("[_\\-]").length >= 2 ? languageLocale.split("[_\\-]")[1] : "";
        // The default locale is changed before loading so that later rebuilds and other
        // default-locale lookups use the new language.
        Locale.setDefault(Locale.of(lang, country));
        // The bundle is loaded for the same locale that was set as default above.
        mainBundle = ResourceBundle.getBundle("lang/lang", Locale.of(lang, country));
        // Rebuild the merged bundle so engine keys + plugin keys are combined
        rebuildBundle();
    }

    // ── Inner classes ─────────────────────────────────────────────────────────

    /**
     * A {@link ResourceBundle} that delegates lookups to the fallback (plugin)
     * bundle first, then to the primary bundle if the key is not found there.
     * Used to merge the main engine bundle with plugin translations.
     */
    private static class CompositeBundle extends ResourceBundle {
        private final ResourceBundle primary;
        private final ResourceBundle fallback;

        CompositeBundle(ResourceBundle primary, ResourceBundle fallback) {
            this.primary  = primary;
            this.fallback = fallback;
        }

        @Override
        protected Object handleGetObject(String key) {
            // Despite its name, the fallback is consulted first, so plugin keys override keys of
            // the same name in the main bundle.
            if (fallback != null) {
                try { return fallback.getObject(key); } catch (MissingResourceException ignored) {}
            }
            try {
                return primary.getObject(key);
            } catch (MissingResourceException ignored) {
                // Returning null lets ResourceBundle try the parent chain and then throw
                // MissingResourceException to the caller.
                return null;
            }
        }

        @Override
        public Enumeration<String> getKeys() {
            // LinkedHashSet drops keys defined in both bundles and keeps plugin keys ahead of main
            // keys in the enumeration.
            Set<String> keys = new LinkedHashSet<>();
            if (fallback != null) {
                keys.addAll(Collections.list(fallback.getKeys()));
            }
            keys.addAll(Collections.list(primary.getKeys()));
            return Collections.enumeration(keys);
        }
    }

    /**
     * An aggregate {@link ResourceBundle} that queries a list of
     * {@link ResourceBundleProvider}s in registration order. Used when one or
     * more plugins have provided their own language bundles.
     */
    private static class AggregateBundle extends ResourceBundle {
        private final List<ResourceBundleProvider> providers;
        private final Locale locale;
        private final Map<ResourceBundleProvider, ResourceBundle> cache = new ConcurrentHashMap<>();

        AggregateBundle(List<ResourceBundleProvider> providers, Locale locale) {
            // The list is kept by reference, not copied, so providers registered or removed later
            // are seen by this instance as well.
            this.providers = providers;
            this.locale    = locale;
        }

        @Override
        protected Object handleGetObject(String key) {
            for (ResourceBundleProvider provider : providers) {
                ResourceBundle rb = resolveBundle(provider);
                if (rb != null) {
                    // The first provider that defines the key wins, which gives registration-order
                    // precedence.
                    try { return rb.getObject(key); } catch (MissingResourceException ignored) {}
                }
            }
            return null;
        }

        @Override
        public Enumeration<String> getKeys() {
            Set<String> keys = new LinkedHashSet<>();
            for (ResourceBundleProvider provider : providers) {
                ResourceBundle rb = resolveBundle(provider);
                if (rb != null) {
                    keys.addAll(Collections.list(rb.getKeys()));
                }
            }
            return Collections.enumeration(keys);
        }

        private ResourceBundle resolveBundle(ResourceBundleProvider provider) {
            // A provider that throws is cached as null; computeIfAbsent stores no mapping for
            // null, so that provider is retried on each lookup.
            return cache.computeIfAbsent(provider, p -> {
                try {
                    return p.getBundle("lang/lang", locale);
                } catch (Exception e) {
                    return null;
                }
            });
        }
    }
}
