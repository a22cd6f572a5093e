/*
 * Adapts Android's Resources to the IResources interface, formatting a string resource with the
 * given arguments.
 */
package de.fentaro.gwx5.adapterlayer;

import android.content.res.Resources;

import de.fentaro.gwx5.interfaces.IResources;

public class AndroidResourceHandler implements IResources {

    private Resources resources;

    public AndroidResourceHandler(Resources resources) {
        this.resources = resources;
    }

    @Override
    public String getString(int resId, Object... formatArgs) {
        return resources.getString(resId, formatArgs);
    }

}
