/*
 * Adds no methods; CockpitFragmentSyntax.with accepting it returns NameSyntax.
 */
package de.fentaro.gwx5.dsl.layer.syntax;

public interface CockpitFragmentBuilderSyntax extends FragmentBuilderSyntax {
}
