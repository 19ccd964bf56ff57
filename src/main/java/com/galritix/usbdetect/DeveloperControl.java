/*
 * Developer-only toasts, debug logs and a developer-mode check, each switched by a compile-time
 * constant; with all three false, devNote and makeLog do nothing and isInDeveloperMode returns
 * false.
 */
package com.galritix.usbdetect;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

class DeveloperControl {

    /**
     * These are final constants, so turning any of them on needs a rebuild.
     */
    private final boolean inDevMode = false;
    private final boolean devNotes = false;
    private final boolean makeLogs = false;

    private Context context;

    public DeveloperControl(Context context) {
        this.context = context;
    }

    void devNote(String message) {
        if (devNotes) Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    boolean isInDeveloperMode() {
        return inDevMode;
    }

    void makeLog(String LogTag, String message) {
        if (makeLogs) Log.d(LogTag, message);
    }
}
