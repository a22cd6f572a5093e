package de.fentaro.gwx5.dsl.layer.syntax;

/**
 * Extends DossierFragmentSyntax, so the left builder is optional and can be skipped.
 */
public interface LeftFragmentSyntax extends DossierFragmentSyntax {
	/**
	 * Sets the FragmentBuilder for this Layer.
	 * 
	 * @param builder
	 *            LeftFragmentBuilder
	 * @return DossierFragmentSyntax
	 */
	DossierFragmentSyntax with(LeftFragmentBuilderSyntax builder);
}
