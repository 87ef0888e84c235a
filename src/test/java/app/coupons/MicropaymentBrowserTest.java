package app.coupons;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MicropaymentBrowserTest extends AppTestBase {

    @Test
    public void paymentPageEndingInErrorGivesNoCredits() throws Exception {
        loginAnnaWithCredits();

        // the checkout starts on PayPal; a package is tapped
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_BuyCredits, null);
        advance(2000);
        RecyclerView packages = activity.findViewById(R.id.recyclerview_hearts_container);
        waitFor("packages", 10000, () -> findText(packages, "300") != null);
        idle(1600);
        View card = findText(packages, "300");
        while (card.getParent() != packages) card = (View) card.getParent();
        card.findViewById(R.id.hearts_package_click_dummy).performClick();

        // the server's payment page opens in the browser page
        waitFor("payment page", 10000, () -> ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.Page_Micropayments_Browser);
        advance(500);
        // the page's back button shows its word
        assertTrue(((TextView) activity.findViewById(R.id.mp_btn_back)).getText().length() > 0);
        WebView web = activity.findViewById(R.id.mp_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.endsWith(":" + server.getPort() + "/pay/1"));

        // no provider takes the payment: the page ends on the error endpoint, as the web view would load it
        String end = page + "/endpoint/error";
        try (InputStream in = new URL(end.replace("https:", "http:")).openStream()) {
            in.readAllBytes();
        }
        shadowOf(web).getWebViewClient().onPageFinished(web, end);
        advance(1000);
        assertEquals(Identifiers.PageIdentifier.Page_BuyCredits, ViewManager.getInstance().getCurrentPage2());

        // the status loop asks the server again, which reports the payment failed
        String failed = activity.getString(R.string.checkout_purchase_error_notif_header);
        // (the notice's text is checked: its banner stays hidden under Robolectric after the browser page closed)
        waitFor("failure notice", 40000, () -> findText(activity.getWindow().getDecorView(), failed) != null);
        DataService.getInstance().refreshCounterBalance();
        idle(1500);
        assertEquals(50, DataService.getInstance().getPendingIndex());
    }
}
