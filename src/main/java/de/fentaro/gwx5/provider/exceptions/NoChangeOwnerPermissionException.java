/*
 * Checked exception for lacking permission to change an owner, carrying a fixed error code.
 */
package de.fentaro.gwx5.provider.exceptions;

public class NoChangeOwnerPermissionException extends ServerException {
    public NoChangeOwnerPermissionException() {
        super("no-change-owner-permission");
    }
}
