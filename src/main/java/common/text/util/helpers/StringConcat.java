package common.text.util.helpers;

/**
 * String helpers.
 */
public class StringConcat {

    public static String concat(String a, String b) {
        return String.valueOf(a).concat(String.valueOf(b));
    }
}
