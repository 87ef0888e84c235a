package app.coupons;

import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataModel.CatlopProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the payment page's status loop rests on: when it polls again and when it gives up. */
@RunWith(RobolectricTestRunner.class)
public class PaymentProcessRulesTest {

    private static CatlopPaymentProcess process(String provider, int status) {
        CatlopProduct product = new CatlopProduct();
        product.setProvider(provider);
        CatlopPaymentProcess p = new CatlopPaymentProcess(product);
        p.setStatus(status);
        return p;
    }

    @Test
    public void loopPollsWhilePendingAndStopsOnFailureOrReport() {
        // the payment page is open (307) or the payment is processing (102): poll again
        assertTrue(process("paypal", 307).shouldContinue());
        assertTrue(process("paypal", 102).shouldContinueWithLoop());
        // refused for good (403 failed, 404 unknown, 410 profile gone): no more polls
        for (int status : new int[]{403, 404, 410}) {
            CatlopPaymentProcess p = process("paypal", status);
            assertTrue(p.hasFailedIrreversibly());
            assertFalse(p.shouldContinue());
        }
        // a temporary failure (402) polls again only once the payment page was opened
        CatlopPaymentProcess temporary = process("paypal", 402);
        assertFalse(temporary.shouldContinueWithLoop());
        temporary.setWasRedirectUrlOpened(true);
        assertTrue(temporary.shouldContinueWithLoop());
        // a reported process is done
        CatlopPaymentProcess reported = process("paypal", 102);
        reported.setReportedToTrue(false);
        assertFalse(reported.shouldContinueWithLoop());
        // a store purchase waiting for the store (100) keeps polling, a processor's does not
        assertTrue(process("google", 100).shouldContinueWithLoop());
        assertFalse(process("paypal", 100).shouldContinueWithLoop());
        // the payment page is only loaded over https
        CatlopPaymentProcess page = process("paypal", 307);
        page.setRedirectUrl("http://127.0.0.1/pay/1");
        assertEquals("https://127.0.0.1/pay/1", page.getRedirectUrl());
    }
}
