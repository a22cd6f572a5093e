/*
 * Adds no methods; MainFragmentSyntax.with accepting it returns LeftFragmentSyntax.
 */
package de.fentaro.gwx5.dsl.layer.syntax;

public interface MainFragmentBuilderSyntax extends FragmentBuilderSyntax {
}
