package com.brivavel.analytics.config;

import java.util.Locale;

/**
 * Fixed settings shared by the whole server.
 */
public final class Parameters {

    /**
     * Case-folding of identifiers and enum names uses this locale, whatever the default locale.
     */
    public static final Locale locale = Locale.UK;

}
