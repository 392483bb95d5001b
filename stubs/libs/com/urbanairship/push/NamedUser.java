// Stand-in for Urban Airship (urbanairship-core): not served by any registry here; the push service is not rebuilt.
package com.urbanairship.push;

/**
 * The id that push messages would be addressed to; kept in memory only.
 */
public class NamedUser {

    private volatile String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
