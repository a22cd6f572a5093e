package de.fentaro.gwx5.dsl.layer.syntax;

import android.os.Parcelable;

import de.fentaro.gwx5.fragment.FragmentBase;

/**
 * Parcelable, so a builder can be put into a Bundle or Intent and build its fragment later.
 */
public interface FragmentBuilderSyntax extends Parcelable {
	/**
	 * Creates a FragmentBase based on this Builder.
	 * 
	 * @return FragmentBase
	 */
	FragmentBase build();
}
