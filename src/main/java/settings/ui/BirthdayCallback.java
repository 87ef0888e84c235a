/*
 * Shows a confirmation prompt for a birthday chosen in the picker, and applies the date to the
 * settings holder only when the user confirms. The prompt gets the formatted date, the lock period
 * in days and a confirm action that calls SettingsHolder.updateBirthday.
 */
package settings.ui;

import androidx.annotation.NonNull;

import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.constants.Identifiers;

import java.util.Date;
import java.util.HashMap;

import app.notifications.MyNotificationManager;
import app.util.Utils;
import app.ui.BirthdayPickerHelper;

class BirthdayCallback implements BirthdayPickerHelper.OnBirthdayPickedListener
{
    /**
     * The holder that created this callback; the confirmed date is written back to it.
     */
    final SettingsHolder holder;

    BirthdayCallback(SettingsHolder holder)
    {
        this.holder = holder;
    }

    private void applyBirthday(Date birthday)
    {
        holder.updateBirthday(birthday);
    }

    @Override
    public void onBirthDateSelected(@NonNull Date birthday)
    {
        String formattedBirthday = Utils.formatDateUtc(birthday, 2);
        // Selecting a date applies nothing by itself; this runnable runs only from the prompt's
        // confirm action.
        Runnable yesOnclick = () -> applyBirthday(birthday);
        // Lock period is given in minutes; the dialog shows days.
        int birthLockPeriod = (int) (ApiClient.getInstance().getBirthdayLockMinutes() / 60 / 24);

        // The day count is truncated, so a lock of 2879 minutes appears in the prompt as 1 day.
        HashMap<NotificationArgs, Object> hashMap = MyNotificationManager.getInstance().getArgsFactory().changeBirthdayPromptArgs(formattedBirthday, birthLockPeriod, yesOnclick);

        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, hashMap);
    }
}
