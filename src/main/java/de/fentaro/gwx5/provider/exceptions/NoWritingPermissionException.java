/*
 * Checked exception for lacking write permission, carrying the fixed error code
 * "no-writing-permission".
 */
package de.fentaro.gwx5.provider.exceptions;

public class NoWritingPermissionException extends ServerException {

    public NoWritingPermissionException() {
        super("no-writing-permission");
    }
}
