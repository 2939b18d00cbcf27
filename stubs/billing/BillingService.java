/*
 * Stand-in for the app store's billing service (in-app purchase). No store can be reached here, so
 * no payment can be made: a purchase is paid only when a Payer takes the payment, and no app or
 * stand-in code sets one. Only tests set a Payer, to play the store's paid answer.
 */
package billing;

import android.os.Handler;
import android.os.Looper;

public class BillingService {

    /** The answer to a purchase, given on the main thread as the store does. */
    public interface Listener {
        void onResult(String productId, boolean paid);
    }

    /** Takes the payment for a product; true when it is paid. */
    public interface Payer {
        boolean pay(String productId);
    }

    /** The store's payment step; null here, so every purchase ends unpaid. */
    public static Payer payer;

    public static void purchase(final String productId, final Listener listener) {
        final boolean paid = payer != null && payer.pay(productId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(productId, paid);
            }
        });
    }
}
