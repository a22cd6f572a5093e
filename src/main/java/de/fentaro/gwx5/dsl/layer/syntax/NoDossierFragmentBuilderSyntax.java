/*
 * Adds no methods; DossierFragmentSyntax.without accepting it returns NameSyntax.
 */
package de.fentaro.gwx5.dsl.layer.syntax;

public interface NoDossierFragmentBuilderSyntax extends FragmentBuilderSyntax {
}
