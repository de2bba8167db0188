/*
 * Runs Play Billing purchases of one-time in-app products for Haxe callers. buy creates the
 * BillingClient on first use and connects if needed. Then initiatePurchaseFlow looks up the
 * product and launchBillingFlow opens the purchase screen. Results arrive later in
 * purchasesUpdatedListener, and successful purchases are passed to the Haxe callback through
 * handlePurchase. setCallback and setAccountId should be called before buy, because both values
 * are read later when the flow is built and when results arrive. Every failure on the way is only
 * logged, so Haxe hears back only for purchases reported as OK.
 */
package air.RobinsonAIR;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.haxe.lime.HaxeObject;

public class Payments {

    /**
     * Built on the first buy and reused afterwards, so its context comes from the activity passed
     * to that first call.
     */
    private BillingClient billingClient;
    /**
     * Replaced on every purchase start, so a purchase update arriving after a later setCallback
     * reaches the newer callback.
     */
    private HaxeObject callback;
    private String accountId;

    public void setCallback(HaxeObject callback) {
        this.callback = callback;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * When the client is not CONNECTED (for example, still connecting or disconnected), a new
     * connection is started and the product query waits for its success; if setup fails, only a
     * log is written and no purchase starts.
     */
    public void buy(final String itemId, final Activity activity) {
        if(billingClient == null) {
            build(activity);
        }
        
        if (billingClient.getConnectionState() == BillingClient.ConnectionState.CONNECTED) {
            initiatePurchaseFlow(itemId, activity);
        } else {
            connect(
                () -> {
                    initiatePurchaseFlow(itemId, activity);
                });
        }
    }

    /**
     * Makes purchasesUpdatedListener the single receiver of purchase results and enables pending
     * one-time purchases, so purchases still awaiting payment are also delivered there.
     */
    private void build(Activity activity) {
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
    }

    /**
     * onConnected runs only when setup reports OK; passing null just re-establishes the
     * connection.
     */
    private void connect(final Runnable onConnected) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("pay", "onBillingSetupFinished");
                    if (onConnected != null) {
                        onConnected.run();
                    }
                } else {
                    Log.e("pay", "Failed to connect to billing client: " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.d("pay", "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Asks for a single INAPP product by id; the answer comes back asynchronously in the lambda
     * below.
     */
    private void initiatePurchaseFlow(String productId, Activity activity) {
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(productId)
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()
                        )
                ).build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // An id unknown to the store gives an empty list, which ends the attempt
                        // with only a log.
                        if (!productDetailsList.isEmpty()) {
                            // Only one product was requested, so the first entry is the one to
                            // buy.
                            ProductDetails productDetails = productDetailsList.get(0);
                            launchBillingFlow(productDetails, activity);
                        } else {
                            Log.e("pay", "Product not found");
                        }
                    } else {
                        Log.e("pay", "Failed to query product details: " + billingResult.getDebugMessage() );
                    }
                });
    }

    private void launchBillingFlow(ProductDetails productDetails, Activity activity) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                        ImmutableList.of(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        )
                )
                .setObfuscatedAccountId( accountId )
                .build();

        // The result only says whether the purchase screen opened; the outcome of the purchase
        // itself arrives later in purchasesUpdatedListener.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e("pay", "Failed to launch billing flow: " + billingResult.getDebugMessage());
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            Log.d("pay", "onPurchasesUpdated " + billingResult.getResponseCode() );

            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK: {
                    // The list can be null even when the code is OK, so it is checked before
                    // iterating.
                    if (purchases != null) {
                        // Each purchase in one update produces its own onBuy call.
                        for (Purchase purchase : purchases) {
                            handlePurchase(purchase);
                        }
                    }
                    break;
                }
                case BillingClient.BillingResponseCode.USER_CANCELED: {
                    Log.i("pay", "User canceled the purchase.");
                    break;
                }
                case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: {
                    Log.i("pay", "Item already owned.");
                    break;
                }
                case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: {
                    Log.i("pay", "Item not available.");
                    break;
                }
                case BillingClient.BillingResponseCode.ERROR: {
                    Log.e("pay", "Purchase error: " + billingResult.getDebugMessage());
                    break;
                }
                case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: {
                    Log.e("pay", "Service disconnected, retrying connection.");
                    // Lets try to reconnect.
                    connect(null);
                    break;
                }
                default: {
                    Log.w("pay", "Unhandled purchase response code: " + billingResult.getResponseCode() + " - " + billingResult.getDebugMessage());
                    break;
                }
            }
        }
    };

    private void handlePurchase(Purchase purchase) {
        Log.d("pay", "Handling purchase: " + purchase.getOrderId());
        // Haxe receives, in this order: the purchase token, the first product id, the purchase
        // state as an int code and the raw purchase JSON.
        callback.call("onBuy", new Object[]{ purchase.getPurchaseToken(), purchase.getProducts().get(0), purchase.getPurchaseState(), purchase.getOriginalJson() });
    }
}
