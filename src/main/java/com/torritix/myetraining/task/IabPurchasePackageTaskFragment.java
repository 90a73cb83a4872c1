package com.torritix.myetraining.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.RealVideoHelper;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.VideoPackage;
import com.torritix.myetraining.iab.IabHelper;
import com.torritix.myetraining.iab.IabHelper.OnConsumeFinishedListener;
import com.torritix.myetraining.iab.IabHelper.OnIabPurchaseFinishedListener;
import com.torritix.myetraining.iab.IabHelper.OnIabSetupFinishedListener;
import com.torritix.myetraining.iab.IabResult;
import com.torritix.myetraining.iab.Purchase;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * IAB purchase package task fragment.
 */
public class IabPurchasePackageTaskFragment extends Fragment {

    /** Keys for the arguments bundle. */
    public static class Keys {

        /**
         * Each key is prefixed with the fully qualified class name, for example "<class
         * name>.key.USER", so it cannot collide with other entries in the same bundle.
         */
        public static final String VIDEO_PACKAGE = create("VIDEO_PACKAGE");
        public static final String PACKAGE_CONTENT = create("PACKAGE_CONTENT");
        public static final String USER = create("USER");

        private static final String create(String key) {
            return String.format("%s.key.%s", IabPurchasePackageTaskFragment.class.getName(), key);
        }

        private Keys() {
        }
    }

    /** In-app billing purchase flow request ID. */
    private static final int REQUEST_ID_PURCHASE = 1001;

    /** The developer's payload used to identify the transaction. */
    private String payload;

    /**
     * Listener that's called when we finish consuming the in-app billing
     * purchases.
     */
    private final OnConsumeFinishedListener consumeFinishedListener = new OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logging.info("Consumo del prodotto terminato");

            // On success, the stored transaction moves to state 1 before the caller is told. On
            // failure, it stays at state 0.
            if (result.isSuccess()) {
                markTransactionAsConsumed();
                // Consumato, il prodotto è stato acquistato!
                Logging.info("Prodotto acquistato con successo");

                if (callbacks != null) {
                    callbacks.onIabPurchaseFlowEnded(transaction, true);
                }

            } else {
                // handle error
                Logging.error("Errore nel consumo del prodotto: " + result);
                // A failed consume is reported with a null transaction, even though the videos
                // were already stored as purchased.
                if (callbacks != null) {
                    callbacks.onIabPurchaseFlowEnded(null, false);
                }
            }
        }
    };

    /** Object to manage in-app billing purchases. */
    private IabHelper iabHelper;

    /** Helper per la gestione delle transazioni fallite. */
    private FailedTransactionHelper failedTransactionHelper;

    /** Helper per la gestione della tabella dei video. */
    private RealVideoHelper realVideoHelper;

    /** Entità che rappresenta la transazione fallita. */
    private FailedTransaction transaction;

    /** Listener che viene attivato appena un acquisto viene terminato. */
    private final OnIabPurchaseFinishedListener purchaseFinishedListener = new OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logging.info("Acquisto terminato");

            // La transazione è terminata
            if (purchase != null) {
                // The transaction is stored as soon as a purchase object arrives, before the
                // failure and payload checks, so a local record exists even for purchases that are
                // rejected below.
                createTransaction(purchase);
            }

            // Se il fragment è ancora attivo
            if (iabHelper != null) {
                // Se l'acquisto è fallito
                if (result.isFailure()) {
                    Logging.error("Acquisto non andato a buon fine: " + result);
                    if (callbacks != null) {
                        callbacks.onIabPurchaseFlowEnded(null, false);
                    }
                    return;
                }

                // Se il token di sicurezza non è autentico
                if (!verifyDeveloperPayload(purchase)) {
                    Logging.error("Controllo di autenticità non superato!");
                    if (callbacks != null) {
                        callbacks.onIabPurchaseFlowEnded(null, false);
                    }
                    return;
                }

                Logging.info("Acquisto andato a buon fine, consuma il prodotto");
                // Every video in the package is saved as purchased with the purchase token as
                // receipt before the product is consumed. This requires that packageContent and
                // user came from the arguments.
                String receipt = purchase.getToken();
                for (RealVideo partialVideo : packageContent) {
                    partialVideo.setPurchased(true);
                    partialVideo.setPurchaseReceipt(receipt);
                    realVideoHelper.createVideo(partialVideo, user.getId());
                }
                // Consuma il prodotto acquistato
                iabHelper.consumeAsync(purchase, consumeFinishedListener);
            }
        }
    };

    /** Callbacks interface that all activities using this fragment must implement. */
    public interface Callbacks {

        /**
         * Callback method called when the IAB purchase flow ends.
         *
         * @param transaction
         *            the IAB purchase transaction, {@code null} if
         *            {@code success} is {@code false}.
         * @param success
         *            a boolean to indicate if the transaction was successful or
         *            not.
         */
        void onIabPurchaseFlowEnded(FailedTransaction transaction, boolean success);

        /**
         * Callback method called when the IAB purchase flow starts.
         */
        void onIabPurchaseFlowStarted();

        /**
         * Callback method called when the IAB setup completes successfully.
         */
        void onIabSetupEnded();
    }

    /**
     * IAB setup listener.
     */
    private final OnIabSetupFinishedListener setupListener = new OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Logging.info("Setup terminato.");

            if (iabHelper != null) {
                if (result.isFailure()) {
                    // errore
                    Logging.error("Problema nel setup dell'in-app billing: " + result);
                } else {
                    // Set only on a successful setup. After a failure, it stays false and no
                    // callback fires.
                    setupComplete = true;
                    if (callbacks != null) {
                        callbacks.onIabSetupEnded();
                    }
                }
            }
        }
    };

    /** The videos contained in the package being bought. */
    private List<RealVideo> packageContent;

    /** The user who is buying the package. */
    private User user;

    /** The {@link Callbacks} listening for purchase events. */
    private Callbacks callbacks;

    /** Boolean to indicate if the in-app billing setup was complete. */
    private boolean setupComplete;

    /**
     * Crea la transazione legata all'acquisto di prodotti da mercato da parte
     * dell'utente, in modo da poterli ripristinare all'occorrenza.
     *
     * @param purchase
     *            prodotto acquistato.
     */
    private void createTransaction(Purchase purchase) {
        String receipt = purchase.getToken();

        String orderId = purchase.getOrderId();

        // Se non c'è un order id perchè l'acquisto è di prova, entra
        if (TextUtils.isEmpty(orderId)) {
            // Purchases without an order id get a random 32-character one, so the stored
            // transaction never has an empty order id.
            Logging.debug("Generating random orderId for test purchases");
            Utils utils = Utils.getInstance(getContext());
            // Genera ordine in formato stringa
            orderId = utils.generateRandomString(32);
        }

        transaction = new FailedTransaction();
        // The purchase time is in milliseconds since the epoch, which is what Date expects.
        transaction.setDate(new Date(purchase.getPurchaseTime()));
        transaction.setInAppItemCode(purchase.getSku());
        transaction.setItemId(0);
        transaction.setReceipt(receipt);

        transaction.setState(0);
        transaction.setState(0);
        transaction.setType(2);
        transaction.setDeveloperPayload(purchase.getDeveloperPayload());
        transaction.setOrderId(orderId);

        // The row is stored under the buying user's id, so user must have been supplied in the
        // arguments.
        failedTransactionHelper.createFailedTransaction(transaction, user.getId());
    }

    /**
     * Generates a random payload to identify the transaction. This
     * information should be verified during the purchase outcome validation.
     *
     * @return the generated developer's payload.
     */
    private String generatePayload() {
        // Removing the four hyphens from the 36-character UUID string leaves 32 hex characters.
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Indicate to the activity if there is an async operation in progress, in
     * which case it should probably prevent the activity pause.
     *
     * @return true if there is an async operation in progress.
     */
    public boolean isAsyncOperationInProgress() {
        // Returns false when there is no helper, either because setup failed or because the
        // fragment was destroyed.
        return iabHelper != null ? iabHelper.isAsyncInProgress() : false;
    }

    /**
     * Indicates if the in-app billing setup is complete.
     *
     * @return {@code true} if the in-app billing setup is complete,
     *         {@code false} otherwise.
     */
    public boolean isSetupComplete() {
        return setupComplete;
    }

    /**
     * Marks the transaction as consumed in the local repository.
     */
    private void markTransactionAsConsumed() {
        if (transaction != null) {
            // State 1 marks a consumed transaction. Transactions that are created and never
            // consumed keep state 0.
            transaction.setState(1);
            failedTransactionHelper.updateFailedTransaction(transaction);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        failedTransactionHelper = FailedTransactionHelper.getInstance(getActivity());
        realVideoHelper = RealVideoHelper.getInstance(getActivity());

        // The helper is created once per retained instance. Recreating the activity reuses it
        // instead of running setup again.
        if (iabHelper == null) {
            try {
                Utils utils = Utils.getInstance(getActivity());
                String key = utils.getApiKey();
                // Create the helper, passing it our context and the public key
                // to verify signatures with
                iabHelper = new IabHelper(getActivity(), key);

                // enable debug logging (for a production application, you should
                // set this to false).
                iabHelper.enableDebugLogging(true);
                iabHelper.startSetup(setupListener);
            } catch (Exception exc) {
                // On any setup error, the helper is disposed and nulled, so all later calls see no
                // helper and setupComplete stays false.
                Logging.warning("Impossibile avviare il setup dell'in-app billing");

                if (iabHelper != null) {
                    try {
                        iabHelper.dispose();
                    } catch (Exception ignored) {
                    } finally {
                        iabHelper = null;
                    }
                }
            }
        }
    }

    /**
     * This method is used to handle the activity result. It should be called
     * from the activity that contains this fragment.
     *
     * @param requestCode
     *            request code.
     * @param resultCode
     *            result code.
     * @param data
     *            result data.
     * @return {@code true} if the result was handled by the in-app billing helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ret = false;
        if (iabHelper != null) {
            // Returns false without a helper, so the activity has to handle the result itself.
            ret = iabHelper.handleActivityResult(requestCode, resultCode, data);
            if (ret) {
                Logging.info("ActivityResult gestito dallo Helper per l'in-app billing");
            }
        }
        return ret;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callbacks) {
            callbacks = (Callbacks) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        Bundle arguments = getArguments();
        // The arguments must be set before the fragment is created. A missing key leaves the field
        // null.
        user = arguments.getParcelable(Keys.USER);
        packageContent = arguments.getParcelableArrayList(Keys.PACKAGE_CONTENT);
    }

    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            try {
                // Nulling the helper makes pending purchase and setup listeners ignore results
                // that arrive late.
                iabHelper.dispose();
                iabHelper = null;
            } catch (Exception ignored) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Starts the in-app billing purchase flow for the specified product.
     *
     * @param videoPackage
     *            the video package to buy.
     */
    public void startPurchase(VideoPackage videoPackage) {
        if (callbacks != null) {
            callbacks.onIabPurchaseFlowStarted();
        }
        // A fresh payload is generated for every purchase flow, replacing the previous one.
        // Verification in this instance therefore accepts only the latest flow's payload.
        payload = generatePayload();

        // Locale.US keeps the lowercasing independent of the device locale.
        String inAppItemCode = videoPackage.getInAppItemCode().toLowerCase(Locale.US);
        // This needs a helper whose setup has completed. Check isSetupComplete() before calling.
        iabHelper.launchPurchaseFlow(getActivity(), inAppItemCode, REQUEST_ID_PURCHASE,
                purchaseFinishedListener, payload);
    }

    /**
     * Verifies the developer payload of a purchase.
     *
     * @param p
     *            the purchase whose payload has to be verified.
     * @return {@code true} if the payload is verified, {@code false} otherwise.
     */
    private boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // Confronta con il payload generato per questo acquisto
        if (!TextUtils.isEmpty(this.payload)) {
            // A purchase started in this instance must carry exactly the generated payload. A null
            // payload on the purchase never matches.
            return this.payload.equals(payload);
        }

        // Se non ha ancora un payload, controlla sul database utilizzando l'id
        // dell'ordine
        String orderId = p.getOrderId();
        // Without an in-memory payload, the check falls back to the stored transaction for the
        // purchase's order id. If no payload is stored for that order id, the check fails.
        String originalPayload = failedTransactionHelper.getDeveloperPayload(orderId);
        return !TextUtils.isEmpty(originalPayload) ? originalPayload.equals(payload) : false;
    }
}
