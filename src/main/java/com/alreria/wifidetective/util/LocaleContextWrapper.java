/*
 * Builds a Context whose resources use a chosen locale. wrap sets the locale on the given
 * context's resource configuration, creates a configuration context from it and returns that
 * inside this wrapper. On API 24 and up it also sets the locale list and the process-wide default
 * locale list.
 */
package com.alreria.wifidetective.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleContextWrapper extends ContextWrapper {

    /**
     * Private, so instances come only from wrap.
     */
    private LocaleContextWrapper(Context context) {
        super(context);
    }

    public static LocaleContextWrapper wrap(Context context, Locale newLocale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        Context configurationContext;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocale(newLocale);
            LocaleList localeList = new LocaleList(newLocale);
            // Changes the default locale list for the whole process, not only for the returned
            // context.
            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
            configurationContext = context.createConfigurationContext(configuration);
        } else {
            configuration.setLocale(newLocale);
            configurationContext = context.createConfigurationContext(configuration);
        }

        return new LocaleContextWrapper(configurationContext);
    }
}
