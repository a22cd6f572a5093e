/*
 * Implemented by layers that can report their layer name.
 */
package de.fentaro.gwx5.layer;

public interface UnderlayingLayer {
	
	public String getLayerName();
}
