/*
 * Looks up resource ids by name at run time; getIdentifier returns 0 when no such resource exists.
 */
package garmevik.jedigames.platform;

import android.content.Context;

/**
 * Finds a resource id by type and name in the app's own package.
 */
public class GarmeVikRESFinder {

    public static int getId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
