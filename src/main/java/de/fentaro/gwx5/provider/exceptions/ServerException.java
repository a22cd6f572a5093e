/*
 * Base checked exception that stores a server error code string, and each subclass shown fixes its
 * own code in its constructor.
 */
package de.fentaro.gwx5.provider.exceptions;

public class ServerException extends Exception {
    private String error_code;

    /**
     * Only the code is stored, and the implicit super() call leaves getMessage() null, so callers
     * identify the error through getErrorCode().
     */
    public ServerException(String error_code) {
        this.error_code = error_code;
    }

    public String getErrorCode() {
        return error_code;
    }
}
