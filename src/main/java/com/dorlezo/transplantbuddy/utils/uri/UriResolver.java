/*
 * Turns an incoming VIEW intent into the UriTarget named by its link, using the second path
 * segment as the key into UriMapper. Intents with any other action resolve to no target.
 */
package com.dorlezo.transplantbuddy.utils.uri;

import android.content.Intent;
import android.net.Uri;

import java.util.List;

/**
 * Parses the URI from the event which opened the application
 */
public final class UriResolver {

    public final static String EXTRA_INTENT = "extra_intent";

    /**
     * The index of the key among the path segments: for a path /a/b the segments are [a, b], and b
     * is looked up.
     */
    private final static int TARGET_URI_PATH = 1;

    private boolean hasTarget = false;
    private UriTarget resolvedTarget = null;

    private UriResolver(Intent intent) {
        if (intent != null && Intent.ACTION_VIEW.equalsIgnoreCase(intent.getAction())) {
            parseUrl(intent.getData());
        }
    }

    private void parseUrl(Uri u) {
        List<String> pathSegments = u.getPathSegments();
        // Links with fewer than two segments leave hasTarget false and the target null.
        if(pathSegments != null && pathSegments.size() > TARGET_URI_PATH) {
            resolvedTarget = resolveTarget(pathSegments.get(TARGET_URI_PATH));
            hasTarget = (resolvedTarget != null);
        }
    }

    private UriTarget resolveTarget(String targetUri) {
        return UriMapper.getUriMapper().getUriTarget(targetUri);
    }

    public boolean hasTarget() {
        return hasTarget;
    }

    public UriTarget getTarget() {
        return resolvedTarget;
    }

    public static class Creator {
        private final Intent intent;

        public Creator(Intent intent) {
            this.intent = intent;
        }

        public UriResolver create() {
            // Returns null for a null intent, so callers must check the result before calling
            // hasTarget.
            if (null != intent) {
                return new UriResolver(intent);
            }
            return null;
        }
    }
}
