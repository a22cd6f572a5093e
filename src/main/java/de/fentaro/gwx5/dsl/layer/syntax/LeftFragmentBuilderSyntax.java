/*
 * Adds no methods; LeftFragmentSyntax.with accepting it returns DossierFragmentSyntax.
 */
package de.fentaro.gwx5.dsl.layer.syntax;

public interface LeftFragmentBuilderSyntax extends FragmentBuilderSyntax {
}
