/*
 * Checked exception for a request made while not logged in, carrying "not-logged-in".
 */
package de.fentaro.gwx5.provider.exceptions;

public class NotLoggedInException extends ServerException {

    public NotLoggedInException() {
        super("not-logged-in");
    }
}
