package settings.ui;

import java.util.Date;

/**
 * Date-of-birth section of the settings list.
 */
public interface DobSettings {
    void onDobChanged(Date dob);
}
