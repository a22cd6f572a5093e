/*
 * Checked exception for a too-low server version, carrying the error code "low-server-version".
 */
package de.fentaro.gwx5.provider.exceptions;

public class LowServerVersionException extends ServerException {
    public LowServerVersionException() {
        super("low-server-version");
    }
}
