/*
 * Phone helpers that normalize a number to international form, check that it looks dialable, and
 * open the dialer or the SMS composer through intents.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PhoneUtil {

    /**
     * Strips hyphens and adds + only for a length of ten characters plus the country code, or ten
     * characters alone. With cc "7", 71234567890 and 1234567890 both become +71234567890. Other
     * lengths come back with only the hyphens removed.
     */
    public static String normalizePhone(String value, String cc) {
        value = value.replaceAll("-", "");
        if (!value.startsWith("+")) {
            if ((value.startsWith(cc)) && value.length() == (10 + cc.length())) {
                value = "+" + value;
            } else if (value.length() == 10) {
                value = "+" + cc + value;
            }
        }
        return value;
    }

    public static void dialNumber(Context context, String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        context.startActivity(intent);
    }

    public static boolean isValidPhone(String value) {
        // Rejects any value containing * or #, and anything shorter than ten characters.
        boolean result = (!value.contains("*")) && (!value.contains("#"));
        if (result) {
            result = value.length() >= 10;
        }
        return result;
    }

    public static void sendSms(Context context, String phone, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phone));
        intent.putExtra("sms_body", text);
        intent.putExtra("compose_mode", true);
        // Any failure to start the activity, such as no app handling smsto, is swallowed silently.
        try {
            context.startActivity(intent);
        } catch (Throwable t) {
        }

    }
}
