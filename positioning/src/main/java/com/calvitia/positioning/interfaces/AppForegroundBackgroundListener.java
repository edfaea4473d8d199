/*
 * Two callbacks an implementer receives when the app moves to the foreground or to the background.
 */
package com.calvitia.positioning.interfaces;

public interface AppForegroundBackgroundListener {
    void onAppForeground();

    void onAppBackground();
}
