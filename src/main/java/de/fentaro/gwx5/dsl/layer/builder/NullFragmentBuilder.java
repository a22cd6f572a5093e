/*
 * Fills a fragment slot that has nothing in it: build returns null, and CREATOR rebuilds one from
 * a parcel through FragmentBuilder's parcel constructor, restoring its bundle.
 */
package de.fentaro.gwx5.dsl.layer.builder;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.fragment.FragmentBase;

public class NullFragmentBuilder extends FragmentBuilder {

	@Override
	public FragmentBase build() {
		// Callers of build get null for such a slot.
		return null;
	}

	public static final Parcelable.Creator<NullFragmentBuilder> CREATOR =
			new Parcelable.Creator<NullFragmentBuilder>() {
				@Override
				public NullFragmentBuilder createFromParcel(Parcel in) {
					return new NullFragmentBuilder(in);
				}

				@Override
				public NullFragmentBuilder[] newArray(int size) {
					return new NullFragmentBuilder[size];
				}
			};

	public NullFragmentBuilder(Parcel in) { super(in); }

	public NullFragmentBuilder() { }
}
