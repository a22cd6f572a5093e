/*
 * Lazily loads a few animations, drawables and one color from app resources and keeps them, each
 * addressed by a small int id. A static initializer maps each id to its resource id in a parallel
 * table; each getter loads from the application context on first use and returns the same instance
 * after that. Ids index the arrays directly, so an id beyond a table's size throws
 * ArrayIndexOutOfBoundsException.
 */
package de.fentaro.gwx5.cache;

import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;

public class MemoryCache {
    //------------------- ANIMATIONS ----------------------

    public static int ANIMATION_LOADER_IN=1;
    /**
     * Animation ids start at 1, so slot 0 of the animation tables gets no resource;
     * ANIMATION_COUNT of 5 makes room for id 4.
     */
    public static int ANIMATION_LOADER_OUT=2;
    public static int ANIMATION_DARKENER_IN=3;
    public static int ANIMATION_DARKENER_OUT=4;
    private static int ANIMATION_COUNT=5;

    /**
     * The resource table holds resource ids and the other array holds the loaded objects, both
     * indexed by the same id.
     */
    private static int[] animationResources=new int[ANIMATION_COUNT];

    private static Animation[] ANIMATIONS=new Animation[ANIMATION_COUNT];

    //------------------- DRAWABLES ----------------------

    public static int DRAWABLE_CASAWAY = 0;
    public static int DRAWABLE_HOLIDAY = 1;
    public static int DRAWABLE_CONFIDENTAL = 2;
    public static int DRAWABLE_PERSONALLY = 3;
    private static int DRAWABLE_COUNT = 4;

    private static int[] drawableResources=new int[DRAWABLE_COUNT];

    private static Drawable[] DRAWABLES=new Drawable[DRAWABLE_COUNT];

    //---------------------COLORS------------------------------

    public static int COLOR_ACCENT = 0;
    private static int COLOR_COUNT = 1;
    private static int[] colorResources=new int[COLOR_COUNT];

    private static int[] COLORS=new int[COLOR_COUNT];

    /**
     * Runs once at class load, before any getter can read the tables.
     */
    static
    {
        drawableResources[DRAWABLE_CASAWAY] = R.drawable.mark_casaway;
        drawableResources[DRAWABLE_HOLIDAY] = R.drawable.mark_holiday;
        drawableResources[DRAWABLE_CONFIDENTAL] = R.drawable.mark_confidential;
        drawableResources[DRAWABLE_PERSONALLY] = R.drawable.mark_personally;

        animationResources[ANIMATION_LOADER_IN]=R.anim.slide_in_down;
        animationResources[ANIMATION_LOADER_OUT]=R.anim.slide_out_down;
        animationResources[ANIMATION_DARKENER_IN]=R.anim.fade_in;
        animationResources[ANIMATION_DARKENER_OUT]=R.anim.fade_out;

        colorResources[COLOR_ACCENT]=R.color.block_column_1;
    }

    /**
     * The loaded Animation instance is shared by every caller that asks for the same id.
     */
    public static Animation getAnimation(int animationId){
        if (ANIMATIONS[animationId]==null)
            ANIMATIONS[animationId]= AnimationUtils.loadAnimation(XRMApplication.getAppContext(), animationResources[animationId]);

        return ANIMATIONS[animationId];
    }

    public static Drawable getDrawable(int iconId) {
        if (DRAWABLES[iconId]==null)
            DRAWABLES[iconId]= XRMApplication.getAppContext().getResources().getDrawable(drawableResources[iconId]);

        return DRAWABLES[iconId];
    }

    public static int getColor (int colorId)
    {
        // Zero marks an unloaded slot, so a color whose value is 0 is looked up again on every
        // call.
        if (COLORS[colorId]==0)
            COLORS[colorId]= XRMApplication.getAppContext().getResources().getColor(colorResources[colorId]);

        return COLORS[colorId];
    }

    /**
     * Colors are not reset here; animations and drawables reload on the next getter call.
     */
    public static void clear()
    {
        clearAnimations();
        clearDrawables();
    }

    public static void clearAnimations()
    {
        for (int animationId=0;animationId<ANIMATION_COUNT;animationId++)
        {
            ANIMATIONS[animationId]=null;
        }
    }

    public static void clearDrawables()
    {
        for (int drawableId=0;drawableId<DRAWABLE_COUNT;drawableId++)
        {
            DRAWABLES[drawableId]=null;
        }
    }
}
