/*
 * Checked exception for concurrent editing of the same data, carrying its own fixed error code.
 */
package de.fentaro.gwx5.provider.exceptions;

public class ParallelEditingException extends ServerException {
    public ParallelEditingException() {
        super("parellel-editing");
    }
}
