/*
 * Resolves a device language code to one of ten supported languages and its language-country tag,
 * falling back to en and en-GB for any code that is not a key of the map.
 */
package de.fentaro.gwx5;

import java.util.HashMap;

public class Languages {
    private static final String defaultLanguageCode = "en";

    // Only locale which lang code is a key and lang+country is the value can be used as locale
    private HashMap<String, String> supportedLanguages = new HashMap<String, String>() {
        {
            put("en", "en-GB");
            put("de", "de-DE");
            put("hu", "hu-HU");
            put("es", "es-ES");
            put("fr", "fr-FR");
            put("tr", "tr-TR");
            put("it", "it-IT");
            put("nl", "nl-NL");
            put("ro", "ro-RO");
            put("cs", "cs-CZ");
        }
    };

    private boolean have(String deviceLang) {
        return supportedLanguages.keySet().contains(deviceLang);
    }

    public String countryCodeFor(String deviceLang) {
        return supportedLanguages.get(languageCodeFor(deviceLang));
    }

    /**
     * Matching is exact and case-sensitive: "de" gives "de", and countryCodeFor gives "de-DE",
     * while "DE", "pt" or null give "en" and "en-GB".
     */
    public String languageCodeFor(String deviceLang) {
        return have(deviceLang) ? deviceLang : defaultLanguageCode;
    }
}
