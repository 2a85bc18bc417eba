/*
 * Stand-in for the UAT service's applications, which can't be had here.
 */
package be.briritix.asqs.uat.service;

public enum Application {

    VCONNECT("V"),
    EBCONNECT("E");

    private final String code;

    private Application(final String aCode) {
        code = aCode;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the application with the given code, null when there is none.
     */
    public static Application forCode(final String aCode) {
        for (final Application application : values()) {
            if (application.code.equals(aCode)) {
                return application;
            }
        }
        return null;
    }

}
