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
import com.torritix.myetraining.iab.IabHelper;
import com.torritix.myetraining.iab.IabResult;
import com.torritix.myetraining.iab.Purchase;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.utils.Utils;

import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class IabPurchaseRealVideoTaskFragment extends Fragment {
    private static final int REQUEST_ID_PURCHASE = 1003;

    private final TransactionLogger transactionLogger = TransactionLogger.newInstance("transaction_");

    private String payload;

    private boolean setupComplete;
    private User user;
    private RealVideo realVideo;
    private FailedTransaction transaction;
    private FailedTransactionHelper failedTransactionHelper;
    private RealVideoHelper realVideoHelper;

    private IabHelper iabHelper;
    private Callbacks callbacks;

    private final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            log("Item consumed (realvideo)");

            if (result.isSuccess()) {
                markTransactionAsConsumed();
                log("Realvideo purchased successfully");

                if (callbacks != null) {
                    callbacks.onIabPurchaseFlowEnded(transaction, true);
                }
            }
            else {
                log("Error consuming the item: " + result);
                if (callbacks != null) {
                    callbacks.onIabPurchaseFlowEnded(null, false);
                }
            }
        }
    };

    private final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            log("Purchase completed");

            if (purchase != null) {
                createTransaction(purchase);
            }

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                log("Purchase failed: " + result);
                if (callbacks != null) callbacks.onIabPurchaseFlowEnded(null, false);

                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                log("Developer payload could not be verified!");
                if (callbacks != null) callbacks.onIabPurchaseFlowEnded(null, false);

                return;
            }

            String token = purchase.getToken();
            realVideo.setPurchased(true);
            realVideo.setPurchaseReceipt(token);
            realVideoHelper.createVideo(realVideo, user.getId());
            log("Purchase completed, starting item consumption");
            iabHelper.consumeAsync(purchase, consumeFinishedListener);
        }
    };

    private final IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Logging.info("Setup terminato.");

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null)
                return;

            if (!result.isFailure()) {
                setupComplete = true;
                if (callbacks != null) {
                    callbacks.onIabSetupEnded();
                }
            }
            else {
                Logging.error("Problema nel setup dell'in-app billing: " + result);
            }
        }
    };

    public boolean isAsyncOperationInProgress() {
        if (iabHelper != null) {
            return iabHelper.isAsyncInProgress();
        }

        return false;
    }

    public boolean isSetupComplete() {
        return setupComplete;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        failedTransactionHelper = FailedTransactionHelper.getInstance(getActivity());
        realVideoHelper = RealVideoHelper.getInstance(getActivity());

        // the billing helper is created only once, since the fragment is retained
        if (iabHelper == null) {
            try {
                Utils utils = Utils.getInstance(getActivity());
                String key = utils.getApiKey();

                iabHelper = new IabHelper(getActivity(), key);
                iabHelper.enableDebugLogging(true);

                iabHelper.startSetup(setupListener);
            }
            catch (Exception e) {
                Logging.warning("Impossibile avviare il setup dell'in-app billing");
                if (iabHelper != null) {
                    try {
                        iabHelper.dispose();
                    }
                    catch (Exception ignored) {
                        // do nothing
                    }
                    finally {
                        iabHelper = null;
                    }
                }
            }
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (iabHelper != null && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            log("ActivityResult handled by IabHelper");
            return true;
        }

        return false;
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

        if (transactionLogger != null) {
            transactionLogger.open();
        }
    }

    @Override
    public void onDestroy() {
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
                iabHelper = null;
            }
            catch (Exception ignored) {
                // do nothing
            }
        }

        if (transactionLogger != null) {
            transactionLogger.close();
        }

        super.onDestroy();
    }

    private void log(String message) {
        Logging.debug(message);
        if (transactionLogger != null) {
            transactionLogger.log(message);
        }
    }

    @Override
    public void onDetach() {
        // release the reference to the activity (avoid memory leaks)
        callbacks = null;

        super.onDetach();
    }

    public void startPurchase(RealVideo realVideo, User user) {
        if (callbacks != null) {
            callbacks.onIabPurchaseFlowStarted();
        }

        this.realVideo = realVideo;
        this.user = user;
        payload = generatePayload();

        String purchaseSku = realVideo.getInAppItemCode();
        purchaseSku = purchaseSku.toLowerCase(Locale.US);

        iabHelper.launchPurchaseFlow(getActivity(), purchaseSku, REQUEST_ID_PURCHASE, purchaseFinishedListener,payload);
    }

    public interface Callbacks {
        void onIabSetupEnded();
        void onIabPurchaseFlowStarted();
        void onIabPurchaseFlowEnded(FailedTransaction transaction, boolean success);
    }

    private String generatePayload() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Marca lo stato di una transazione nel database SQLite interno come consumata.
     */
    private void markTransactionAsConsumed() {
        if (transaction != null) {
            // 1 = CONSUMED
            transaction.setState(1);
            failedTransactionHelper.updateFailedTransaction(transaction);
            log("Transaction updated (status: CONSUMED, uploadFailed: false)");
        }
    }

    /**
     * Verifica la correttezza del payload associato a un acquisto da parte di un
     * utente attraverso l'in-app billing di Google.
     *
     * @param purchase L'acquisto con le informazioni dell'in-app billing e il
     *                 messaggio della transazione.
     * @return Il risultato della verifica.
     */
    private boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();

        // verify that the developer payload of the purchase
        // is correct. It will be the same one that you sent
        // when initiating the purchase. WARNING: Locally
        // generating a string to compare with this string
        // is insecure. The best approach is to implement a
        // verification on your server.
        if (!TextUtils.isEmpty(this.payload)) {
            return this.payload.equals(payload);
        }

        String purchaseOrderId = purchase.getOrderId();
        String realPayload = failedTransactionHelper.getDeveloperPayload(purchaseOrderId);

        if (!TextUtils.isEmpty(realPayload)) {
            return realPayload.equals(payload);
        }

        return false;
    }

    /**
     * Crea e salva in locale una nuova entità che modella l'acquisto
     * da parte di un utente attraverso l'in-app billing interno e la piattaforma di
     * Google. Un'entità di tipo {@link FailedTransaction} contiene il messaggio
     * della richiesta di pagamento (ad esempio, l'identificativo della transazione,
     * la ricevuta, ecc.). Questa entità viene inviata al server per confermare
     * l'avvenuta transazione. Quando qualcosa va storto prima di invio al server
     * (ad esempio, non c'è connessione), l'entità può essere conservata in modo
     * permanente (database SQLite interno) e inviata più tardi al server quando
     * ci saranno le condizioni ideali di connessione.
     *
     * @param purchase L'acquisto (ad esempio, il pedaling analysis
     *                 o una videolezione) con le informazioni dell'in-app
     *                 billing e il messaggio della transazione.
     */
    private void createTransaction(Purchase purchase) {
        String token = purchase.getToken();
        String orderId = purchase.getOrderId();

        // in Google-Play-test purchases, the order ID is sometimes null/empty;
        // for this case we generate a random id just for testing purposes
        if (TextUtils.isEmpty(orderId)) {
            log("Generating random orderId for test purchases");
            orderId = Utils.getInstance(getContext()).generateRandomString(32);
        }

        log("Token: " + token + ", sku: " + purchase.getSku() + ", order ID: " + orderId);

        transaction = new FailedTransaction();
        transaction.setDate(new Date(purchase.getPurchaseTime()));
        transaction.setInAppItemCode(purchase.getSku());
        transaction.setItemId(realVideo.getId());
        transaction.setItemWsId(realVideo.getWsId());
        log("Realvideo WS identifier: " + realVideo.getWsId());
        transaction.setReceipt(token);
        // 0 = CREATED
        transaction.setState(0);
        transaction.setType(0);
        transaction.setDeveloperPayload(purchase.getDeveloperPayload());
        transaction.setOrderId(orderId);

        failedTransactionHelper.createFailedTransaction(transaction, user.getId());

        log("Transaction created (status: CREATED, uploadFailed: false)");
    }

    public static class Keys {
        public static final String REALVIDEO = create("REALVIDEO");
        public static final String USER = create("USER");

        private static String create(String key) {
            return String.format("%s.key.%s", IabPurchaseRealVideoTaskFragment.class.getName(), key);
        }

        private Keys() { }
    }
}
