/*
 * Layer that does nothing: create, open and add return the same instance, and close and reopen
 * have empty bodies.
 */
package de.fentaro.gwx5.layer;

public class NullLayer extends Layer {
	
	@Override
	public Layer create() {
		return this;
	}
	
	@Override
	public Layer open() {
		return this;
	}
	
	@Override
	public Layer add() {
		return this;
	}
	
	@Override
	public void close() {
		
	}
	
	@Override
	public void reopen(Layer prevLayer, boolean animate) {
		
	}
}
