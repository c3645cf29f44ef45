/*
 * Text helpers that build a count phrase with one of three word forms and join a collection into a
 * comma-separated string.
 */
package unnamed;

import java.util.Collection;

public class PluralUtil {

    /**
     * 1 takes one, 2 to 4 take two, and 5 to 20 take many. Above 20 the last digit decides: 23
     * recurses on 3 to get "3 two", drops the leading "3" and prefixes 23, giving "23 two".
     */
    public static String pluralize(int value, String one, String two, String many) {
        String text = "";
        if (value == 1) {
            text = value + " " + one;
        } else if (value < 5) {
            text = value + " " + two;
        } else if (value < 21) {
            text = value + " " + many;
        } else {
            String number = String.valueOf(value);
            int lastDigit = Integer.valueOf(number.substring(number.length() - 1));
            // the word form follows the last digit, the number stays whole
            String lastDigitText = pluralize(lastDigit, one, two, many);
            text = value + lastDigitText.substring(String.valueOf(lastDigit).length());
        }
        return text;
    }

    /**
     * Joins items with commas and no spaces, using each item's string form. An empty collection
     * gives an empty string, and null gives null.
     */
    public static String join(Collection items) {
        String result = null;
        if (items != null) {
            StringBuilder builder = new StringBuilder();
            for (Object item : items) {
                if (builder.length() > 0) {
                    builder.append(",");
                }
                builder.append(item);
            }
            result = builder.toString();
        }
        return result;
    }
}
