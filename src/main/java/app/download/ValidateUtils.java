/*
 * Input checks for phone numbers and passwords, plus shared regex patterns for tagged spans and
 * URLs in text. Phone checks pick a rule from the country code: the default or code 86 requires
 * the strict 11-digit form, while other codes only need one digit. Password validity combines
 * three independent checks, for a digit, an ASCII letter and length. All members are static, and
 * the check methods compile their patterns on each call.
 */
package app.download;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateUtils {
    public static boolean isPhoneNumber(String number){
        // Accepts exactly 11 ASCII digits starting with 1, e.g. "12345678901"; matches() checks
        // the whole string.
        return Pattern.compile("^1[0-9]{10}$").matcher(number).matches();
    }

    public static boolean isValidPhone(String country, String number) {
        // A null or empty country code falls through to the strict isPhoneNumber rule, the same as
        // "86".
        return !TextUtils.isEmpty(country) && !"86".equals(country)
                ? hasNumber(number): isPhoneNumber(number);
    }

    public static boolean hasNumber(String number) {
        return containsDigit(number);
    }

    /**
     * Only ASCII letters count, so a password of accented or other non-ASCII letters plus digits
     * fails isValidPassword.
     */
    public static boolean containsLetter(String str) {
        Pattern pattern = Pattern.compile("[a-zA-Z]+");
        Matcher matcher = pattern.matcher(str);
        if (!matcher.find()) {
            return false;
        }
        return true;
    }

    public static boolean containsDigit(String str) {
        Pattern pattern = Pattern.compile("[0-9]+");
        Matcher matcher = pattern.matcher(str);
        if (!matcher.find()) {
            return false;
        }
        return true;
    }

    public static boolean isValidPassword(String pwd) {
        //必须且至少包含1个数字和1个字母,且长度为[6-16]
        return containsDigit(pwd) && containsLetter(pwd) && isPasswordLengthValid(pwd);
    }

    public static boolean isPasswordLengthValid(String pwd) {
        //同上，长度为[6-16]
        Pattern pattern = Pattern.compile("^[\\w\\W]{6,16}$");
        Matcher matcher = pattern.matcher(pwd);
        if (!matcher.find()) {
            return false;
        }
        return true;
    }

    public static boolean containsArabic(String str) {
        // The range covers the Unicode Arabic block U+0600 to U+06FF.
        Pattern pattern = Pattern.compile("[\\u0600-\\u06ff]+");
        Matcher matcher = pattern.matcher(str);
        if (!matcher.find()) {
            return false;
        }
        return true;
    }

    /**
     * The reluctant .*? stops at the nearest closing marker, so "[live]a[live] [live]b[live]"
     * yields two matches instead of one; '.' does not cross line breaks.
     */
    public static final Pattern liveTagPattern = Pattern.compile("\\[live].*?\\[live]");
    public static final Pattern operationTagPattern = Pattern.compile("\\[operation].*?\\[operation]");

    static {
        // fm tag pattern, compiled but not kept
        Pattern.compile("\\[fm].*?\\[fm]");
    }

    /**
     * The final character class excludes '.', ',', ';', ':', '!', '?' and '*', so trailing
     * punctuation after a URL in a sentence is left out of the match.
     */
    public static final Pattern urlPattern = Pattern.compile("(http|https|Http|Https|rtsp|Rtsp):" +
            "//[a-zA-Z0-9+&@#/%?=~_*\\\\-" +
            "|!:,\\\\.;]*[a-zA-Z0-9+&@#/%=~_|]");
}
