// Stand-in: this is the hook of an outside analytics/start-up service that cannot be had, so it
// does nothing; that keeps it cheap and idempotent in every onCreate.
package com.mivorio.dev245803.app307264;

import android.app.Activity;

/**
 * Start-up hook of the outside service (stand-in, empty body).
 */
public final class StartupHelper {

    public static void init(Activity activity) {
    }
}
