/*
 * Static wrappers over the platform LocaleManager that take it as a plain Object and cast it.
 * Passing any other object throws ClassCastException.
 */
package unnamed;

import android.app.LocaleManager;
import android.os.LocaleList;

public abstract class LocaleManagerCompat {

    public static LocaleList getApplicationLocales(Object localeManager) {
        return ((LocaleManager)localeManager).getApplicationLocales();
    }

    public static void setApplicationLocales(Object localeManager,
                                                   LocaleList locales) {
        ((LocaleManager)localeManager).setApplicationLocales(locales);
    }
}
