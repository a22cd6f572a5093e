package de.fentaro.gwx5.dsl.layer.syntax;

/**
 * Overloads are chosen by the argument's static marker type. A builder implementing two markers
 * makes the call ambiguous.
 */
public interface MainFragmentSyntax {
	/**
	 * Sets the main FragmentBuilder for this Layer.
	 * 
	 * @param builder
	 *            MainFragmentBuilder
	 * 
	 * @return LeftFragmentSyntax
	 */
	LeftFragmentSyntax with(MainFragmentBuilderSyntax builder);

	/**
	 * Sets the Dashboard FragmentBuilder for this Layer.
	 * 
	 * @param builder
	 *            DashboardFragmentBuilder
	 * 
	 * @return CockpitFragmentSyntax
	 */
	CockpitFragmentSyntax with(DashboardFragmentBuilderSyntax builder);

	/**
	 * Sets the Edit FragmentBuilder for this Layer.
	 * 
	 * @param builder
	 *            EditFragmentBuilder
	 * @return EditFragmentSyntax
	 */
	EditFragmentSyntax with(EditFragmentBuilderSyntax builder);

	/**
	 * Sets the Calendar FragmentBuilder for this Layer.
	 * 
	 * @param builder
	 *            CalendarFragmentBuilder
	 * @return NameSyntax
	 */
	NameSyntax with(CalendarFragmentBuilderSyntax builder);

	/**
	 * New builders continue to NewFragmentSyntax for a parent or link target.
	 */
	NewFragmentSyntax with(NewFragmentBuilderSyntax builder);
}
