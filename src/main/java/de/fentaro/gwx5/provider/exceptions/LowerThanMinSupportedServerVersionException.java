/*
 * Checked exception for a server version below the minimum supported one, with its own fixed error
 * code.
 */
package de.fentaro.gwx5.provider.exceptions;

public class LowerThanMinSupportedServerVersionException extends ServerException {
    public LowerThanMinSupportedServerVersionException() {
        super("lowe-than-min-supported-server-version");
    }
}
