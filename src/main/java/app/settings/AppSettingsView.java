/*
 * Callbacks the presenter uses to update the settings screen.
 */
package app.settings;

public interface AppSettingsView {
    void setAllowLocationServices(boolean allowServices);
    void refreshView();
}
