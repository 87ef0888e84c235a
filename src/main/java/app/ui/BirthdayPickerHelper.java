/*
 * Lets the user pick a date of birth in a Material calendar dialog that allows only days between
 * 99 and 18 years before today, and passes a changed date to the listener. showPicker refuses to
 * open while a dialog is already up. For a signed-in user whose date-of-birth change is on
 * cooldown, it shows a notification instead. The range, opening day and validators are cached in
 * fields, and setBirthDate drops the cached range so the next showPicker rebuilds it around the
 * new date. The dialog's positive button and its dismissal feed back into onDatePicked and
 * onDismissed.
 */
package app.ui;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.MainActivity;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;

import app.notifications.MyNotificationManager;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

public class BirthdayPickerHelper {
    private Date birthDate;
    /**
     * True from a successful show until the dialog is dismissed; showPicker does nothing while it
     * is set.
     */
    private boolean dialogShowing;
    private final OnBirthdayPickedListener listener;

    private CalendarConstraints constraints;
    private Calendar openAtCalendar;

    public BirthdayPickerHelper(@NonNull OnBirthdayPickedListener listener) {
        this.listener = listener;
    }

    public interface OnBirthdayPickedListener {
        void onBirthDateSelected(@NonNull Date birthDate);
    }

    /**
     * selection is the picked day in UTC milliseconds. Picking the date already stored changes
     * nothing and does not notify the listener, because Date.equals compares the millisecond
     * values.
     */
    private void onDatePicked(Long selection) {
        Date result = new Date(selection);
        Logger2.log("BirthdayPickerHelper", "result: " + result.getTime());

        if (!result.equals(birthDate)) {
            setBirthDate(result);
            listener.onBirthDateSelected(result);
        }
    }

    private void onDismissed(DialogInterface d) {
        dialogShowing = false;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    /**
     * Clearing constraints forces the next showPicker to recompute the range and opening day from
     * this date.
     */
    public void setBirthDate (Date date) {
        this.birthDate = date;
        constraints = null;
    }

    public void showPicker() {
        if (!dialogShowing && MainActivity.getInstance().isActivityAlive()) {
            Utils.resetNavigation();

            {
                // Date of birth change is on cooldown
                if (DataCachingManager.getInstance().getCurrentUser() != null && BasicRegistrationInformation.isDobChangeCooldown()) {
                    long remainingBlockTime = ApiClient.getInstance().getRemainingBlockTime();
                    // Integer division by 60 and then by 24 truncates: 2880 gives 2, and anything
                    // below 1440 gives 0.
                    long days = remainingBlockTime / 60L / 24L;

                    HashMap<NotificationArgs, Object> arguments = MyNotificationManager.getInstance().getArgsFactory().birthdayCooldownArgs((int) days);

                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, arguments);

                    return;
                }
            }

            // The range and opening date are built once per helper, and again after each
            // setBirthDate.
            if (constraints == null || openAtCalendar == null) {
                TimeZone tz = TimeZone.getTimeZone("UTC");
                Calendar today = Calendar.getInstance(tz);
                Calendar birthDay = Calendar.getInstance(tz);
                Calendar min = Calendar.getInstance(tz);
                Calendar max = Calendar.getInstance(tz);

                openAtCalendar = Calendar.getInstance(tz);

                today.set(Calendar.HOUR_OF_DAY, 0);
                today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);
                today.setTime(Utils.toLocalTime(today.getTime()));

                // With no stored date, the picker opens on this day 18 years ago at UTC midnight.
                if (birthDate != null) {
                    birthDay.setTime(birthDate);
                } else {
                    birthDay.set(Calendar.YEAR, birthDay.get(Calendar.YEAR) - 18);
                    birthDay.set(Calendar.HOUR_OF_DAY, 0);
                    birthDay.set(Calendar.MINUTE, 0);
                    birthDay.set(Calendar.SECOND, 0);
                    birthDay.set(Calendar.MILLISECOND, 0);
                }

                min.setTime(today.getTime());
                min.set(Calendar.YEAR, today.get(Calendar.YEAR) - 99);

                max.setTime(today.getTime());
                max.set(Calendar.YEAR, today.get(Calendar.YEAR) - 18);

                // A date outside the open interval between min and max, including one exactly on a
                // bound, is moved to the year 18 years back. If its day falls later in the year
                // than today's, that still lands after max, so it goes back one more year. For
                // example, a stored day two weeks later in the year than today ends up 19 years
                // back.
                if (!(birthDay.getTime().after(min.getTime()) && birthDay.getTime().before(max.getTime()))) {
                    birthDay.set(Calendar.YEAR, today.get(Calendar.YEAR) - 18);
                    if (birthDay.after(max)) {
                        birthDay.add(Calendar.YEAR, -1);
                    }
                }

                // openAtCalendar is kept in a field because it also becomes the picker's initial
                // selection below.
                openAtCalendar.setTime(birthDay.getTime());

                // Build date validators and calendar range
                DateValidatorPointForward forward = DateValidatorPointForward.from(min.getTimeInMillis());
                DateValidatorPointBackward backward = DateValidatorPointBackward.before(max.getTimeInMillis());

                ArrayList<CalendarConstraints.DateValidator> validators = new ArrayList<>();
                validators.add(forward);
                validators.add(backward);

                // allOf accepts a day only if both validators accept it, so days outside the
                // min-to-max span are disabled in the calendar.
                CalendarConstraints.DateValidator dateValidator = CompositeDateValidator.allOf(validators);

                Logger2.log("BirthdayPickerHelper", "start: " + min.getTime() + " end: " + max.getTime() + " openAt: " + openAtCalendar.getTime());
                constraints = new CalendarConstraints.Builder()
                        .setValidator(dateValidator)
                        .setStart(min.getTimeInMillis())
                        .setEnd(max.getTimeInMillis())
                        .setOpenAt(openAtCalendar.getTimeInMillis())
                        .build();
            }

            MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker()
                    .setTheme(R.style.DatePicker)
                    .setInputMode(MaterialDatePicker.INPUT_MODE_CALENDAR)
                    .setTitleText(R.string.regflow_facebook_tile_dob_input_placeholder)
                    .setCalendarConstraints(constraints)
                    .setSelection(openAtCalendar.getTimeInMillis());

            final MaterialDatePicker<Long> picker = builder.build();

            picker.addOnPositiveButtonClickListener(selection -> onDatePicked(selection));

            picker.addOnDismissListener(dialog -> onDismissed(dialog));

            // dialogShowing is set only after show is actually called, so a dead activity leaves
            // the helper free to try again later.
            if (!picker.isAdded()) {
                if (MainActivity.getInstance().isActivityAlive()) {
                    picker.show(MainActivity.getInstance().getSupportFragmentManager(), "BirthdayPicker");

                    dialogShowing = true;
                }
            }
        }
    }
}
