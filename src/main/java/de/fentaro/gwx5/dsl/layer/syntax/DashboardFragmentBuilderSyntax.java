/*
 * Adds no methods; MainFragmentSyntax.with accepting it returns CockpitFragmentSyntax.
 */
package de.fentaro.gwx5.dsl.layer.syntax;

public interface DashboardFragmentBuilderSyntax extends FragmentBuilderSyntax {
}
