/*
 * Empty class with no fields or methods.
 */
package de.fentaro.gwx5.adapter.control;

public class HandleClickParameter {
}
