// Stand-in for Capacitor's PermissionState: Capacitor's Android runtime can't be had here (see README).
package com.getcapacitor;

import java.util.Locale;

public enum PermissionState {
    GRANTED,
    /**
     * Only two states exist here; Capacitor's PermissionState also has PROMPT and
     * PROMPT_WITH_RATIONALE for permissions not yet decided.
     */
    DENIED;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.ROOT);
    }
}
