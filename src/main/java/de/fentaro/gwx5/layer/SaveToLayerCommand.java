/*
 * Command holding one key/value pair, fixed at construction, that it writes into the Bundle passed
 * to execute. The Bundle put method is chosen from the value's runtime type: String, Boolean and
 * Integer use their typed puts, and a Gguid is stored as a Serializable.
 */
package de.fentaro.gwx5.layer;

import android.os.Bundle;

import de.fentaro.gwx5.command.DoubleParametrizedCommand;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.util.KeyValuePair;

import java.io.Serializable;

public final class SaveToLayerCommand<T> extends DoubleParametrizedCommand<KeyValuePair<T>, Bundle> {
	
	public SaveToLayerCommand(String key, T value) {
		super(new KeyValuePair<T>(key, value));
	}
	
	@Override
	protected void execute(KeyValuePair<T> keyValuePair, Bundle saveDataForRebuild) {
		if (keyValuePair.value instanceof String) {
			saveDataForRebuild.putString(keyValuePair.key, (String) keyValuePair.value);
		} else if (keyValuePair.value instanceof Boolean) {
			saveDataForRebuild.putBoolean(keyValuePair.key, (Boolean) keyValuePair.value);
		} else if (keyValuePair.value instanceof Integer) {
			saveDataForRebuild.putInt(keyValuePair.key, (Integer) keyValuePair.value);
		} else if (keyValuePair.value instanceof Gguid) {
			saveDataForRebuild.putSerializable(keyValuePair.key, (Serializable) keyValuePair.value);
		} else {
			// Any other type ends here with an IllegalArgumentException. A null value does too,
			// because instanceof is false for null.
			throw new IllegalArgumentException("not supported type");
		}
	}
}
