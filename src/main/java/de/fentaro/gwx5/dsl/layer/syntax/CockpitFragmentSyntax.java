package de.fentaro.gwx5.dsl.layer.syntax;

/**
 * Step reached after a dashboard builder. It does not extend NameSyntax, so a cockpit builder must
 * be given before naming or building.
 */
public interface CockpitFragmentSyntax {
	/**
	 * Sets the FragmentBuilder for this Layer.
	 * 
	 * @param builder
	 *            CockpitFragmentBuilder
	 * @return NameSyntax
	 */
	NameSyntax with(CockpitFragmentBuilderSyntax builder);
}
