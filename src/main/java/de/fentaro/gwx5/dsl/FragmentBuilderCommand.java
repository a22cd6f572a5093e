package de.fentaro.gwx5.dsl;

import android.os.Bundle;

import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.util.TimeInterval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Builds fragment in via a domain specific language.
 * The created argument Bundle can be serialized in order to restore
 * from Activity
 *
 */
public abstract class FragmentBuilderCommand {

    /* --------------------------------------------------------------
     * Storage Schema
     * -------------------------------------------------------------- */
    private Bundle params = new Bundle();

    /* --------------------------------------------------------------
     * Put Commands
     * -------------------------------------------------------------- */

    /**
     * Put a named serializable in the parameters -- this is simplest way to
     * put a datatype in the arguments -- it is however the slowest in
     * reading and writing as it must be handled by reflection and object introspection
     *
     * @param name
     * @param obj
     */
    public void put( String name, Serializable obj ){
        // Read the value back with the getter for its stored class; a different class makes that
        // getter's cast throw ClassCastException.
        this.params.putSerializable(name,obj);
    }

    /**
     * Put string
     *
     * @param name
     * @param str
     */
    public void putString( String name, String str ){
        this.params.putString(name, str);
    }

    /**
     * Put boolean
     *
     * @param name
     * @param value
     */
    public void putBoolean( String name, boolean value ){
        this.params.putBoolean(name, value);
    }

    /**
     * Put integer
     *
     * @param name
     * @param value
     */
    public void putInt( String name, int value ){
        this.params.putInt(name, value);
    }

    /**
     * Put long
     *
     * @param name
     * @param value
     */
    public void putLong( String name, long value ){
        this.params.putLong(name, value);
    }

    /**
     * Put generic list
     *
     * @param name
     * @param list
     */
    public void putList( String name, ArrayList<String> list ){
        // Stored as a Serializable rather than as a string list, so it must be read back through
        // getList.
        this.params.putSerializable(name,list);
    }

    /* --------------------------------------------------------------
     * Get Parameters for build
     * -------------------------------------------------------------- */

    /**
     * Get a Gguid parameter
     *
     * @param name
     * @return
     */
    protected Gguid getGguid( String name ){
        // Gives null when the name is absent; a value of another class throws ClassCastException
        // at the cast.
        return (Gguid) params.getSerializable(name);
    }

    /**
     * Get a Gguid array parameter
     *
     * @param name
     * @return
     */
    protected Gguid[] getGguids( String name ){
        // Works only when a Gguid array itself was stored under this name.
        return (Gguid[]) params.getSerializable(name);
    }

    /**
     * Get String array parameter
     *
     * @param name
     * @return
     */
    protected String[] getStrings( String name ){
        return (String[]) params.getSerializable(name);
    }

    /**
     * Get a GguidOrAll parameter
     *
     * @param name
     * @return
     */
    protected GguidOrAll getGguidOrAll( String name ){
        return (GguidOrAll) params.getSerializable(name);
    }

    /**
     * Get a object type parameter
     *
     * @param name
     * @return
     */
    protected ObjectType getObjectType( String name ){
        return (ObjectType) params.getSerializable(name);
    }

    /**
     * Get a participant data parameter
     *
     * @param name
     * @return
     */
    protected ArrayList<ParticipantData> getParticipants( String name ) {
        // Unchecked cast: the element type is not verified here, so a list of other elements fails
        // only when an element is used.
        return (ArrayList<ParticipantData>) params.getSerializable(name);
    }

    /**
     * Get a time interval parameter
     *
     * @param name
     * @return
     */
    protected TimeInterval getInterval( String name ) {
        return (TimeInterval) params.getSerializable(name);
    }

    /**
     * Get a date parameter
     *
     * @param name
     * @return
     */
    protected Date getDate( String name ){
        return (Date) params.getSerializable(name);
    }

    /**
     * Get a string parameter. This is much faster to extract as
     * we do not have to use reflection -- setting a string parameter is also
     * faster. So we make it easy to quickly get and set this kind of data.
     *
     * @param name
     * @return
     */
    protected String getString( String name ){
        // Gives null when the name is absent or holds a value that is not a String.
        return params.getString(name);
    }

    /**
     * Get a boolean parameter
     *
     * @param name
     * @return
     */
    protected boolean getBoolean( String name ){
        // An absent name gives false, indistinguishable from a stored false.
        return params.getBoolean(name);
    }

    /**
     * Get Integer parameter
     *
     * @param name
     * @return
     */
    protected int getInt( String name ){
        // An absent name gives 0.
        return params.getInt(name);
    }

    /**
     * Get long parameter
     *
     * @param name
     * @return
     */
    protected long getLong( String name ){
        // An absent name gives 0L.
        return params.getLong(name);
    }

    /**
     * Get List parameter.
     *
     * In order to use this command, the argument must have been set as
     * List<String> and be set as Serializable
     *
     * @param name
     * @return
     */
    protected ArrayList<String> getList( String name ){
        // Unchecked cast, like getParticipants: the element type is not verified here.
        return (ArrayList<String>) params.getSerializable(name);
    }

    /* -----------------------------------------------------------------
     * Framework Methods
     * ----------------------------------------------------------------- */

    /**
     * Build the fragment with the arguments
     *
     * @return
     */
    public abstract FragmentBase build();

    /**
     * A virtual hook in the framework. Provides an opportunity to add fake arguments
     * (ie. from Android Framework) so that this fragment can be safely rebuilt
     *
     * @param saveDataForRebuild
     */
    public void onSaveForRebuild( Bundle saveDataForRebuild ){};

    /* -----------------------------------------------------------------
     * Utility Methods
     * ----------------------------------------------------------------- */

    /**
     * Converts a list of Gguids into a list of Strings
     * @param gguids
     * @return
     */
    protected String[] convertGguids(Gguid[] gguids) {
        // A null input gives null, not an empty array.
        String[] gguidStrings = null;
        if (gguids != null)
        {
            gguidStrings = new String[gguids.length];

            for (int i = 0; i < gguids.length; i++)
            {
                // Null entries stay null at the same index, so the result keeps the input's length
                // and order; for example, a two-element array whose second entry is null gives the
                // first entry's idAsText, then null.
                gguidStrings[i] = gguids[i] == null ? null : gguids[i].idAsText;
            }
        }
        return gguidStrings;
    }

}
