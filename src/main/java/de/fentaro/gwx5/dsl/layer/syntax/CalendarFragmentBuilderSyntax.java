/*
 * Adds no methods; MainFragmentSyntax.with accepting it returns NameSyntax.
 */
package de.fentaro.gwx5.dsl.layer.syntax;

public interface CalendarFragmentBuilderSyntax extends FragmentBuilderSyntax {
}
