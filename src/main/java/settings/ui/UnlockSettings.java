package settings.ui;

/**
 * Auto-unlock (redeem credits without feedback) switch of the settings list.
 */
public interface UnlockSettings {
    void onUnlockWithoutFeedbackChanged(boolean autoUnlockWithoutFeedback);
}
