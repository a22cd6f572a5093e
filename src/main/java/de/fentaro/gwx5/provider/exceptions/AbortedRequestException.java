/*
 * Checked exception for an aborted request, carrying the fixed error code "aborted-request".
 */
package de.fentaro.gwx5.provider.exceptions;

public class AbortedRequestException extends ServerException {

    public AbortedRequestException() {
        super("aborted-request");
    }
}
