package unnamed;

import android.app.LocaleManager;
import android.os.LocaleList;

public abstract class LocaleManagerCompat {

    public static LocaleList getApplicationLocales2(Object localeManager) {
        return ((LocaleManager)localeManager).getApplicationLocales();
    }

    public static void setApplicationLocales2(Object localeManager,
                                                   LocaleList locales) {
        ((LocaleManager)localeManager).setApplicationLocales(locales);
    }
}
