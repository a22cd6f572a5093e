/*
 * Adds no methods; MainFragmentSyntax.with accepting it returns NewFragmentSyntax.
 */
package de.fentaro.gwx5.dsl.layer.syntax;

public interface NewFragmentBuilderSyntax extends FragmentBuilderSyntax {

}
