package dji.common.error;

/** Stand-in for DJI MSDK 4.16.4 DJIError: an SDK error with a description. */
public class DJIError {
    protected String description;
    protected int errorCode;

    protected DJIError(String description) {
        this(description, -1);
    }

    protected DJIError(String description, int errorCode) {
        this.description = description;
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }
}
