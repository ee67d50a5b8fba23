/*
 * Reads the adaptive-column flag and the reference width from resources through the given context.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Context;

/**
 * The grid settings that the resources give.
 */
final class DisplayHelper {
    private DisplayHelper() {
    }

    /**
     * True when the R.bool.adaptive_columns resource is set for the current configuration.
     */
    static boolean hasAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The width in pixels that the default span count of columns is meant to fill. */
    static int getReferenceWidth(Context context) {
        return context.getResources().getInteger(R.integer.reference_width);
    }
}
