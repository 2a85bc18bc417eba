package be.fenridex.security.authentication.util;

public final class BrowserUtil {

    private BrowserUtil() {
    }

    /**
     * @return true for an Internet Explorer user agent ("MSIE", or "Trident/" for IE 11).
     */
    public static boolean isBrowserIE(final String userAgent) {
        return userAgent != null && (userAgent.indexOf("MSIE") > -1 || userAgent.indexOf("Trident/") > -1);
    }

}
