package app.casino;

import android.os.Looper;
import android.widget.TextView;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SlotMachineTest extends AppTestBase {

    /** runs the main looper with its clock moving, so delayed posts and animations run */
    private void run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void loginAnna() {
        startApp();
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.findViewById(R.id.bottom_sheet_dialog_save_btn) != null) d.findViewById(R.id.bottom_sheet_dialog_save_btn).performClick();
        DataService.getInstance().authorizeUserNormally2("username", "anna", "secret123", true, true);
        waitFor("login", 10000, () -> DataCachingManager.getInstance().getCurrentUser() != null);
        DataService.getInstance().refreshCounterBalance();
        waitFor("balance", 10000, () -> DataService.getInstance().getPendingIndex() == 50);
    }

    @Test
    public void spinCreditsTheServersOutcomeAndShowsIt() {
        loginAnna();
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_BonusCredits, null);
        run(4000);
        android.view.View decor = activity.getWindow().getDecorView();
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        activity.findViewById(R.id.smalColorButton_spin).performClick();
        run(10000);
        DataService.getInstance().refreshCounterBalance();
        run(1000);
        // the first game of the day is free: the balance changes by the profit alone
        int profit = DataService.getInstance().getPendingIndex() - 50;
        String shown = ((TextView) activity.findViewById(R.id.tv_notification_body)).getText().toString();
        assertEquals(profit > 0 ? activity.getString(R.string.freecredits_win_notif_text, profit)
                : activity.getString(R.string.freecredits_loss_notif_text), shown);
    }
}
