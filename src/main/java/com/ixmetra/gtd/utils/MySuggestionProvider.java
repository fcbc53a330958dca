/*
 * Keeps recent search queries as suggestions under AUTHORITY; DATABASE_MODE_QUERIES stores only
 * the query line.
 */
package com.ixmetra.gtd.utils;

import android.content.SearchRecentSuggestionsProvider;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final int MODE = DATABASE_MODE_QUERIES;

    public static final String AUTHORITY = "com.ixmetra.gtd.utils.MySuggestionProvider";

    public MySuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
