package com.torritix.myetraining.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.torritix.myetraining.db.FailedTransactionHelper;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.iab.IabHelper;
import com.torritix.myetraining.iab.IabResult;
import com.torritix.myetraining.iab.Purchase;
import com.torritix.myetraining.network.ws.WsException;
import com.torritix.myetraining.network.ws.WsFacade;
import com.torritix.myetraining.utils.KeyCreator;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.TransactionLogger;
import com.torritix.myetraining.utils.Utils;

import java.util.Date;
import java.util.UUID;

public class IabPurchasePedalingTaskFragment extends Fragment {
    private static final int REQUEST_ID_PURCHASE = 1002;
    private static final String PRIVATE_TAG = KeyCreator.forClass(IabPurchasePedalingTaskFragment.class).tag("PRIVATE_TAG");

    private final TransactionLogger transactionLogger = TransactionLogger.newInstance("transaction_");

    private String payload;

    private boolean setupComplete;
    private User user;
    private FailedTransaction transaction;
    private FailedTransactionHelper failedTransactionHelper;
    private UserHelper userHelper;

    private IabHelper iabHelper;
    private Delegate delegate;

    private final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            log("Item consumed");

            if (result.isFailure()) {
                log("Error consuming the item: " + result);

                if (delegate != null) {
                    delegate.onIabPurchaseFlowEnded(null, false);
                }
            }
            else {
                markTransactionAsConsumed();
                log("Pedaling analysis purchased successfully");

                if ("com.torritix_it.inapppurchase.pedaling".equals(transaction.getInAppItemCode())) {
                    user.setPedalingAnalysisEnabled(true);
                    userHelper.updateUser(user);
                }

                // notify the delegate, so that it can update the UI/etc
                if (delegate != null) {
                    delegate.onIabPurchaseFlowEnded(transaction, true);
                }

                new PurchaseOrderTask(transaction, user).execute();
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
                if (delegate != null) delegate.onIabPurchaseFlowEnded(null, false);

                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                log("Developer payload could not be verified!");
                if (delegate != null) delegate.onIabPurchaseFlowEnded(null, false);

                return;
            }

            log("Purchase completed, starting item consumption");
            iabHelper.consumeAsync(purchase, consumeFinishedListener);
        }
    };

    private final IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
        @Override
        public void onIabSetupFinished(IabResult result) {
            Logging.debug("Setup terminato.");

            // if we were disposed of in the meantime, quit.
            if (iabHelper == null)
                return;

            if (!result.isSuccess()) {
                Logging.error("Problema nel setup dell'in-app billing: " + result);
            }
            else {
                setupComplete = true;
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

    public void startPurchase(User user) {
        if (!isAsyncOperationInProgress() && isSetupComplete() && isAdded()) {
            this.user = user;
            payload = generatePayload();

            log("Generated developer payload");

            iabHelper.launchPurchaseFlow(getActivity(), "com.torritix_it.inapppurchase.pedaling", REQUEST_ID_PURCHASE, purchaseFinishedListener, payload);
        }
    }

    /**
     * Attaches a new fragment instance to the activity, unless one already exists.
     * If a fragment instance already exists, it's there for a reason, maybe
     * from a screen rotation, and may already have a task running.
     *
     * @param activity    The activity to which to attach this Fragment.
     */
    public static void attach(FragmentActivity activity) {
        if (get(activity) == null) {
            IabPurchasePedalingTaskFragment frag = new IabPurchasePedalingTaskFragment();
            try {
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .add(frag, PRIVATE_TAG)
                        .commit();
            }
            catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }

    public static void handleActivityResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        IabPurchasePedalingTaskFragment frag = get(activity);
        if (frag != null) {
            frag.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public static IabPurchasePedalingTaskFragment get(FragmentActivity activity) {
        if (activity != null) {
            Fragment frag = activity.getSupportFragmentManager().findFragmentByTag(PRIVATE_TAG);
            if (frag instanceof IabPurchasePedalingTaskFragment) {
                return (IabPurchasePedalingTaskFragment) frag;
            }
        }

        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        failedTransactionHelper = FailedTransactionHelper.getInstance(getContext());
        userHelper = UserHelper.getInstance(getContext());
        String key = Utils.getInstance(getContext()).getApiKey();

        // the billing helper is created only once, since the fragment is retained
        if (iabHelper == null) {
            try {
                iabHelper = new IabHelper(getContext(), key);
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
        if (context instanceof Delegate) {
            delegate = (Delegate) context;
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

    @Override
    public void onDetach() {
        // release the reference to the activity (avoid memory leaks)
        delegate = null;

        super.onDetach();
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
        long purchaseTime = purchase.getPurchaseTime();
        String token = purchase.getToken();
        String orderId = purchase.getOrderId();

        // in Google-Play-test purchases, the order ID is sometimes null/empty;
        // for this case we generate a random id just for testing purposes
        if (TextUtils.isEmpty(orderId)) {
            log("Generating random orderId for test purchases");
            orderId = Utils.getInstance(getContext()).generateRandomString(32);
        }

        log("Token: " + token + ", sku: " + purchase.getSku() + ", order ID: " + orderId);

        long userId = user.getId();
        if (userId == 0) {
            throw new RuntimeException("Identificativo dell'utente non valido!!!");
        }

        transaction = new FailedTransaction();
        transaction.setDate(new Date(purchaseTime));
        transaction.setInAppItemCode("com.torritix_it.inapppurchase.pedaling");
        transaction.setItemCode("LSANAPED");
        transaction.setDeveloperPayload(purchase.getDeveloperPayload());
        transaction.setOrderId(orderId);
        transaction.setReceipt(token);
        // 0 = CREATED
        transaction.setState(0);
        transaction.setType(3);

        failedTransactionHelper.createFailedTransaction(transaction, userId);

        log("Transaction created (status: CREATED, uploadFailed: false)");
    }

    private String generatePayload() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Marca lo stato di una transazione nel database SQLite interno come consumata.
     */
    private void markTransactionAsConsumed() {
        if (transaction != null) {
            log("Transaction updated (status: CONSUMED, uploadFailed: false)");

            // 1 = CONSUMED
            transaction.setState(1);
            failedTransactionHelper.updateFailedTransaction(transaction);
        }
    }

    private void log(String message) {
        Logging.debug(message);
        if (transactionLogger != null) {
            transactionLogger.log(message);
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

    public interface Delegate {
        void onIabPurchaseFlowEnded(FailedTransaction transaction, boolean success);
    }

    /**
     * Task asincrono impiegato per inviare al server la conferma dell'acquisto
     * del pedaling analysis. Se l'invio non riesce (ad esempio, per mancanza di
     * rete), la transazione viene marcata come non inviata, per essere
     * ritrasmessa in seguito.
     */
    private class PurchaseOrderTask extends AsyncTask<Void, Void, Boolean> {
        private final FailedTransaction transaction;
        private final User user;

        private PurchaseOrderTask(FailedTransaction transaction, User user) {
            this.user = user;
            this.transaction = transaction;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = false;
            try {
                WsFacade.getInstance(getContext()).postPurchase(transaction, user);
                success = true;
            }
            catch (WsException wex) {
                // ops qualcosa è andato storto nella gestione
                // del messaggio restituito dal server...
                log("Got error message from the server: " + wex.getMessage());
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success == null || !success) {
                transaction.setUploadFailed(true);
                failedTransactionHelper.updateFailedTransaction(transaction);
                log("Transaction marked as failed (status: CONSUMED, uploadFailed: true)");
            }
        }
    }
}
