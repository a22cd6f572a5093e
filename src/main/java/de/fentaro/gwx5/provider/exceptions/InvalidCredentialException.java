/*
 * Checked exception for rejected credentials, carrying the fixed error code "invalid-credential".
 */
package de.fentaro.gwx5.provider.exceptions;

public class InvalidCredentialException extends ServerException {

    public InvalidCredentialException() {
        super("invalid-credential");
    }
}
