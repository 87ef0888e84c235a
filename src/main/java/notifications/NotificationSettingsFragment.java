/*
 * Fills four e-mail notification switches from the settings response cached in DataService each
 * time the fragment resumes, and reports every user toggle to the presenter. onCreateView must run
 * before onResume, because refreshSwitches uses the switch fields it sets. A toggle reads all four
 * switches, so each change carries the full set of values rather than just the one that moved.
 * Until setCallbacks has been called, a toggle is only logged.
 */
package notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.example.myapp.DataServices.DataAdapter.Responses.SettingsResponse;
import com.example.myapp.DataServices.DataModel.NotificationSettings;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.UserInterface.Shared.BaseFragment;

import app.settings.AppSettingsPresenter;
import app.util.Logger2;

import dating.tindoo.app.R;

/**
 * Notifications tab of the settings screen: the four e-mail notification switches. Each change is
 * handed to the presenter as a full NotificationSettings, which saves it through its view.
 */
public class NotificationSettingsFragment extends BaseFragment {

    public static String TAG = "NotificationSettingsFragment";

    /**
     * Stays null until setCallbacks; onSwitchChanged then sends nothing.
     */
    private AppSettingsPresenter callbacks;
    private SwitchCompat dailySwitch;
    private SwitchCompat messageSwitch;
    private SwitchCompat bookmarkSwitch;
    private SwitchCompat visitSwitch;

    public void setCallbacks(AppSettingsPresenter callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_notification_settings, container, false);

        // These fields are null until this point, so refreshSwitches must not run before
        // onCreateView.
        dailySwitch = rootView.findViewById(R.id.notification_settings_daily_switch);
        messageSwitch = rootView.findViewById(R.id.notification_settings_message_switch);
        bookmarkSwitch = rootView.findViewById(R.id.notification_settings_bookmark_switch);
        visitSwitch = rootView.findViewById(R.id.notification_settings_visit_switch);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume keeps the switches in line with the cached response as it
        // stands when the tab is shown again.
        refreshSwitches();
    }

    /**
     * The listeners are removed while the switches are set, so filling them sends nothing.
     */
    private void refreshSwitches() {
        // This is null until settings have been loaded; the switches then keep their current
        // states, and the listeners are still attached again.
        SettingsResponse settingsResponse = DataService.getInstance().getSettingsResponse();
        SwitchCompat[] switches = {dailySwitch, messageSwitch, bookmarkSwitch, visitSwitch};
        for (SwitchCompat s : switches) {
            s.setOnCheckedChangeListener(null);
        }
        if (settingsResponse != null) {
            dailySwitch.setChecked(settingsResponse.isNotification_email_daily());
            messageSwitch.setChecked(settingsResponse.isNotification_email_message());
            bookmarkSwitch.setChecked(settingsResponse.isNotification_email_bookmark());
            visitSwitch.setChecked(settingsResponse.isNotification_email_visit());
        }
        for (SwitchCompat s : switches) {
            // One method reference serves all four switches, since the handler reads every switch
            // anyway.
            s.setOnCheckedChangeListener(this::onSwitchChanged);
        }
    }

    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the new state is logged, not which switch changed.
        Logger2.writeLog(TAG, "settingsDebug:    onSwitchChanged(isChecked = " + isChecked + ")");
        if (callbacks != null) {
            // Built from the current state of all four switches: turning on message while daily,
            // bookmark and visit are true, false, true sends (true, true, false, true).
            callbacks.onNotificationSettingsChanged(new NotificationSettings(dailySwitch.isChecked(),
                    messageSwitch.isChecked(),
                    bookmarkSwitch.isChecked(),
                    visitSwitch.isChecked()));
        }
    }
}
