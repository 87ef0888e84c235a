package settings.ui;

import com.example.myapp.DataServices.DataModel.NotificationSettings;

/**
 * Visibility, location and notification switches of the settings list.
 */
public interface ShowMeSettings {
    void onShowMeChanged(boolean newValue);

    void onAllowLocationChanged(boolean newValue);

    void onNotificationSettingsChanged(NotificationSettings notificationSettings);
}
