package settings.ui;

/**
 * Profile visibility ("show me") and location switches of the settings list.
 */
public interface ShowMeSettings {
    void onShowMeChanged(boolean newValue);

    void onAllowLocationChanged(boolean newValue);
}
