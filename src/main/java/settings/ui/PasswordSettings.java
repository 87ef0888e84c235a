package settings.ui;

/**
 * Password section of the settings list.
 */
public interface PasswordSettings {
    void onPasswordChanged(String currentPassword, String newPassword);
}
