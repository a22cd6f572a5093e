package de.fentaro.gwx5.dsl.layer.syntax;

/**
 * Every name method returns NameSyntax, so plain, tablet and phone names can be chained in any
 * order before build.
 */
public interface NameSyntax extends LayerBuilderSyntax {
	/**
	 * Sets the resource id of the tag for this Layer.
	 * 
	 * @param resId
	 *            Resource Id
	 * @return NameSyntax
	 */
	NameSyntax name(int resId);

	/**
	 * Sets the tag for this Layer.
	 * 
	 * @param name
	 * @return NameSyntax
	 */
	NameSyntax name(String name);

	/**
	 * Sets the resource id of the tag for this Layer.
	 * 
	 * @param resId
	 *            Resource Id
	 * @return NameSyntax
	 */
	NameSyntax nameOnTablet(int resId);

	/**
	 * Sets the tag for this Layer.
	 * 
	 * @param name
	 * @return NameSyntax
	 */
	NameSyntax nameOnTablet(String name);

	/**
	 * Sets the resource id of the tag for this Layer.
	 * 
	 * @param resId
	 *            Resource Id
	 * @return NameSyntax
	 */
	NameSyntax nameOnPhone(int resId);

	/**
	 * Sets the tag for this Layer.
	 * 
	 * @param name
	 * @return NameSyntax
	 */
	NameSyntax nameOnPhone(String name);
}
