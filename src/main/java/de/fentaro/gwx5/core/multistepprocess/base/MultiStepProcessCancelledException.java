package de.fentaro.gwx5.core.multistepprocess.base;

/**
 * Exception that the process has been cancelled.
 *
 * This is not an error but a signal to cleanup an finish up
 */
public class MultiStepProcessCancelledException extends Exception {}
