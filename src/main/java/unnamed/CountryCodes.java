/*
 * Looks up a dialing prefix from a two- or three-letter country code. The static table keys both
 * forms in lowercase and getDialingCode lowercases its argument first, so "RU", "ru" and "rus" all
 * give "7".
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class CountryCodes {

    private static final Map COUNTRY_CODES;


    static {
        // Several codes share a prefix: "kz" and "ru" both map to "7", so a prefix cannot be
        // turned back into one country.
        COUNTRY_CODES= new HashMap<>();
        COUNTRY_CODES.put("ru", "7");
        COUNTRY_CODES.put("rus", "7");
        COUNTRY_CODES.put("ua", "38");
        COUNTRY_CODES.put("ukr", "38");
        COUNTRY_CODES.put("by", "375");
        COUNTRY_CODES.put("blr", "375");
        COUNTRY_CODES.put("uz", "998");
        COUNTRY_CODES.put("uzb", "998");
        COUNTRY_CODES.put("kz", "7");
        COUNTRY_CODES.put("kaz", "7");
        COUNTRY_CODES.put("az", "994");
        COUNTRY_CODES.put("aze", "994");
        COUNTRY_CODES.put("tj", "992");
        COUNTRY_CODES.put("tjk", "992");
        COUNTRY_CODES.put("kg", "996");
        COUNTRY_CODES.put("kgz", "996");
        COUNTRY_CODES.put("tm", "993");
        COUNTRY_CODES.put("tkm", "993");
        COUNTRY_CODES.put("ge", "995");
        COUNTRY_CODES.put("geo", "995");
        COUNTRY_CODES.put("am", "374");
        COUNTRY_CODES.put("arm", "374");
        COUNTRY_CODES.put("us", "1");
        COUNTRY_CODES.put("usa", "1");
        COUNTRY_CODES.put("de", "49");
        COUNTRY_CODES.put("deu", "49");
        COUNTRY_CODES.put("gb", "44");
        COUNTRY_CODES.put("gbr", "44");
        COUNTRY_CODES.put("fr", "33");
        COUNTRY_CODES.put("fra", "33");
        COUNTRY_CODES.put("it", "39");
        COUNTRY_CODES.put("ita", "39");
        COUNTRY_CODES.put("jp", "81");
        COUNTRY_CODES.put("jpn", "81");
    }

    /**
     * Returns null for a code missing from the table, such as "es"; a null argument throws
     * NullPointerException from toLowerCase().
     */
    public static String getDialingCode(String countryCode) {
        return (String) COUNTRY_CODES.get(countryCode.toLowerCase());
    }
}
