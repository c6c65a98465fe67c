// Stand-in for the Play billing service (not served; billing is not rebuilt): every purchase query and purchase
// flow answers "not purchased". Nothing here can mark a purchase.
package billing;

import android.app.Activity;

public class BillingClient {
    public static final String UNAVAILABLE = "Billing service unavailable";

    public interface PurchaseListener {
        void onResult(boolean purchased, String message);
    }

    /** Whether the product is owned: always false. */
    public static void queryPurchase(String productId, PurchaseListener listener) {
        listener.onResult(false, UNAVAILABLE);
    }

    /** Starts a purchase: always ends unpaid. */
    public static void launchPurchase(Activity activity, String productId, PurchaseListener listener) {
        listener.onResult(false, UNAVAILABLE);
    }
}
