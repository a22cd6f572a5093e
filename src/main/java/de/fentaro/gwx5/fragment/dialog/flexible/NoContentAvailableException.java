/*
 * Checked exception that adds nothing to Exception; only its type carries meaning.
 */
package de.fentaro.gwx5.fragment.dialog.flexible;

@SuppressWarnings("serial")
public class NoContentAvailableException extends Exception {
}
