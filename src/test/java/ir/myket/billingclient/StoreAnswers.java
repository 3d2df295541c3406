/*
 * Test-only: sets what the Myket stand-in answers. It lies among the tests, in the stand-in's
 * package, since nothing else may reach the stand-in's package-private answers.
 */
package ir.myket.billingclient;

public final class StoreAnswers {
    /** Back to the stand-in's own answers: setup succeeds, nothing is owned, purchases end unpaid. */
    public static void unpaid() {
        IabHelper.setupResponse = 0;
        IabHelper.purchaseResponse = -1005;
        IabHelper.owned.clear();
    }

    public static void setup(int response) {
        IabHelper.setupResponse = response;
    }

    /** 0 makes the next purchase flows paid. */
    public static void purchase(int response) {
        IabHelper.purchaseResponse = response;
    }

    /** Gives the store back a purchase it consumed, so only a cache lookup tells the two apart. */
    public static void own(ir.myket.billingclient.util.Purchase purchase) {
        IabHelper.owned.add(purchase);
    }
}
