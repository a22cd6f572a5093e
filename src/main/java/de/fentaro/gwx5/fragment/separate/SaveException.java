/*
 * Unchecked exception that doSave throws to abort a failed save.
 */
package de.fentaro.gwx5.fragment.separate;

public class SaveException extends RuntimeException {
}
