// Stand-in for Urban Airship (urbanairship-core): not served by any registry here; the push service is not rebuilt.
package com.urbanairship;

import android.app.Application;
import android.content.pm.PackageManager;

import com.urbanairship.push.NamedUser;

/**
 * Holds the named user in memory and gives the running application's PackageManager. No push
 * service is contacted.
 */
public class UAirship {

    private static final UAirship SHARED = new UAirship();

    private final NamedUser namedUser = new NamedUser();

    public static UAirship shared() {
        return SHARED;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }

    /**
     * The code calls this before any set-up of its own, so the application is taken from the
     * process (ActivityThread, which every Android process and Robolectric fill in).
     */
    public static PackageManager getPackageManager() {
        try {
            Application application = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (application != null) {
                return application.getPackageManager();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No running application");
    }
}
