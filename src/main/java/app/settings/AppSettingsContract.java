/*
 * Declares what a settings screen asks of its presenter: the sub-settings handlers, navigation to
 * blocked users and gallery requests, account actions, reloading and saving. setView attaches the
 * screen that the presenter refreshes after changes.
 */
package app.settings;

import com.example.myapp.DataServices.DataModel.NotificationSettings;

import settings.ui.DobSettings;
import settings.ui.PasswordSettings;
import settings.ui.ShowMeSettings;
import settings.ui.UnlockSettings;

public interface AppSettingsContract {
    UnlockSettings getUnlockSettings();
    PasswordSettings getPasswordSettings();
    ShowMeSettings getShowMeSettings();
    /**
     * Pushes the edits collected through the sub-settings handlers to the backend.
     */
    void saveSettings2();
    DobSettings getDobSettings();
    void openBlockedUsers();
    void setView(AppSettingsView appSettingsView);
    void openGalleryRequests();
    void onDeleteAccountClicked();
    void onLogoutClicked();
    void refreshSettings();
    void onNotificationSettingsChanged(NotificationSettings notificationSettings);
}
