package unnamed;

/**
 * A failure of a service or of the connection, with a dotted code such as
 * "communication.timeout" and a description.
 */
public class ServiceException extends Exception {
    private final String code;

    private final String detail;

    public ServiceException(String code, String detail) {
        super(detail);
        this.code = code;
        this.detail = detail;
    }

    public String getCode() {
        return code;
    }

    public String getDetail() {
        return detail;
    }

    /** True when the code tells of a client version the server no longer serves. */
    public boolean isVersionError() {
        return code != null && code.indexOf("version") >= 0;
    }

    public String toString() {
        return code + ": " + detail;
    }
}
