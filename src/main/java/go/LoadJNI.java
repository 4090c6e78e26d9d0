/*
 * Loads the gojni native library when the class initializes, then stores the application context,
 * obtained by reflection, in the static ctx.
 */
package go;

import android.app.Application;
import android.content.Context;

import java.util.logging.Logger;

public class LoadJNI {
    static private Logger log = Logger.getLogger("GoLoadJNI");
    static public Object ctx;

    static {
        System.loadLibrary("gojni");

        Context ctx = null;
        try {
            ctx = ((Application) Class.forName("android.app.AppGlobals").getMethod(
                    "getInitialApplication").invoke(null)).getApplicationContext();
        } catch (Exception e) {
            log.warning("Global context not found: " + e);
        } finally {
            // Assigned in finally, so ctx is null whenever the reflective lookup threw.
            LoadJNI.ctx = ctx;
        }
    }
}
