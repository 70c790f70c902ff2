package meteor.test.and.grade.internet.connection.speed.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Finds a resource of the app by its name; the kind is named by a class, e.g. String.class for
 * a string and Drawable.class for a drawable.
 */
public class ResourceLookup {

    /** The resource's id, or 0 when there is none of that name. */
    public static int getResourceId(String name, Class kind, Context context) {
        // The kind's simple name is lower-cased under the US locale, so "Drawable" gives
        // "drawable" whatever the device locale.
        return context.getResources().getIdentifier(name, kind.getSimpleName().toLowerCase(Locale.US), context.getPackageName());
    }
}
