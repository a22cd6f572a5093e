/*
 * Checked exception for an invalid licence, carrying the fixed error code "invalid-licence".
 */
package de.fentaro.gwx5.provider.exceptions;

public class InvalidLicenceException extends ServerException {
    public InvalidLicenceException() {
        super("invalid-licence");
    }
}
