/*
 * Adds no methods; DossierFragmentSyntax.with accepting it returns NameSyntax.
 */
package de.fentaro.gwx5.dsl.layer.syntax;

public interface DossierFragmentBuilderSyntax extends FragmentBuilderSyntax {
}
