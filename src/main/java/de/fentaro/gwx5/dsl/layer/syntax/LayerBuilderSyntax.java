package de.fentaro.gwx5.dsl.layer.syntax;

import de.fentaro.gwx5.layer.Layer;

/**
 * Final step of every chain. NameSyntax extends it, so build can be called after any naming step.
 */
public interface LayerBuilderSyntax {
	/**
	 * Creates the Layer based on this Builder.
	 * 
	 * @return Layer
	 */
	Layer build();
}
