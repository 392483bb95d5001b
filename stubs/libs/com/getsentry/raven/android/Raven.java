// Stand-in for raven-android (com.getsentry.raven:raven-android): not served by any registry here.
package com.getsentry.raven.android;

import com.getsentry.raven.RavenFactory;

/**
 * Hands each capture on to the served raven library. Its client is made on first use with the DSN
 * that raven looks up itself (system property or environment); without one, raven's no-op
 * connection drops the events, so nothing is sent.
 */
public final class Raven {

    private Raven() {
    }

    public static void capture(Throwable throwable) {
        client().sendException(throwable);
    }

    public static void capture(String message) {
        client().sendMessage(message);
    }

    private static synchronized com.getsentry.raven.Raven client() {
        com.getsentry.raven.Raven raven = com.getsentry.raven.Raven.getStoredInstance();
        return raven != null ? raven : RavenFactory.ravenInstance();
    }
}
