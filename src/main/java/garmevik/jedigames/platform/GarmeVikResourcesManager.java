/*
 * Thin wrappers that each fix one resource type for GarmeVikRESFinder, so SDK code names its
 * layouts, views, drawables, animations, styles and strings by text instead of through a generated
 * R class.
 */
package garmevik.jedigames.platform;

import android.app.Activity;
import android.content.Context;
import android.view.View;

/**
 * Resource ids by name, through GarmeVikRESFinder.
 */
public class GarmeVikResourcesManager {

    public static int getLayoutId(Context context, String name) {
        return GarmeVikRESFinder.getId(context, "layout", name);
    }

    public static int getViewId(Context context, String name) {
        return GarmeVikRESFinder.getId(context, "id", name);
    }

    public static int getDrawableId(Context context, String name) {
        return GarmeVikRESFinder.getId(context, "drawable", name);
    }

    public static int getAnimId(Context context, String name) {
        return GarmeVikRESFinder.getId(context, "anim", name);
    }

    public static int getStyleId(Context context, String name) {
        return GarmeVikRESFinder.getId(context, "style", name);
    }

    public static String getString(Context context, String name) {
        // An unknown string name gives id 0, and getString then throws
        // Resources.NotFoundException.
        return context.getString(GarmeVikRESFinder.getId(context, "string", name));
    }

    /**
     * The view with that id name in the activity's content. context must be an Activity.
     */
    public static View getViewTypeId(Context context, String name) {
        // The cast throws ClassCastException for a context that is not an Activity; findViewById
        // returns null before setContentView or when no view has that id.
        return ((Activity) context).findViewById(getViewId(context, name));
    }
}
