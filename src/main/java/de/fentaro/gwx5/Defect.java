package de.fentaro.gwx5;

/**
 * this is a runtime exception which is used to indicate a defect in the current source.
 */
public class Defect extends RuntimeException {
    /**
     * Unchecked, so it can be thrown from any method without a throws clause.
     */
    public Defect() {
        super();
    }

    public Defect(String detailMessage) {
        super(detailMessage);
    }

    public Defect(Throwable throwable) {
        super(throwable);
    }

    public Defect(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
