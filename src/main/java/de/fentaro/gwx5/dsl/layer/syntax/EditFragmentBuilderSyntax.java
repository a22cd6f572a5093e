/*
 * Adds no methods; MainFragmentSyntax.with accepting it returns EditFragmentSyntax.
 */
package de.fentaro.gwx5.dsl.layer.syntax;

public interface EditFragmentBuilderSyntax extends FragmentBuilderSyntax {
}
