package cn.ixmetia.wisdom.community.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * With trim, a string of blanks counts as empty.
     */
    public static boolean isNotEmpty(String s, boolean trim) {
        return s != null && isNotEmpty(trim ? s.trim() : s);
    }
}
