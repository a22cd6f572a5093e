package de.fentaro.gwx5.dsl.layer.syntax;

/**
 * Extends NameSyntax, so the dossier step is optional and the chain can be named or built at once.
 */
public interface DossierFragmentSyntax extends NameSyntax {
	/**
	 * Sets the FragmentBuilder for this Layer.
	 * 
	 * @param builder
	 *            DossierFragmentBuilder
	 * @return NameSyntax
	 */
	NameSyntax with(DossierFragmentBuilderSyntax builder);

	/**
	 * Alternative to with(DossierFragmentBuilderSyntax). Both return NameSyntax, so only one
	 * dossier choice can be made.
	 */
	NameSyntax without(NoDossierFragmentBuilderSyntax builder);
}
