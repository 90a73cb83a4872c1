/*
 * Gives the app one entry point to the remote web service. Each public method checks its
 * arguments, usually confirms the device is online through ensureConnected, and then hands the
 * work to one of fourteen manager objects built once in the constructor. Most calls catch a
 * WsException and pass it to sendBroadcastUnauthorized, which rethrows it; for error code 14 it
 * first sends a local UNAUTHORIZED broadcast. A few user methods also decode image bytes with
 * BitmapFactory and write them to disk as JPEG files. A single shared instance from getInstance
 * holds the application context used for connectivity checks, broadcasts and picture file paths,
 * and nested classes bundle data passed in or out, such as a map with its points.
 */
package com.torritix.myetraining.network.ws;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.db.HistorySearchCriteria;
import com.torritix.myetraining.entities.Badge;
import com.torritix.myetraining.entities.Challenge;
import com.torritix.myetraining.entities.ChallengeStatistics;
import com.torritix.myetraining.entities.Contract;
import com.torritix.myetraining.entities.Country;
import com.torritix.myetraining.entities.CourseMap;
import com.torritix.myetraining.entities.Event;
import com.torritix.myetraining.entities.FailedTransaction;
import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Page;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.Province;
import com.torritix.myetraining.entities.PurchaseOrder;
import com.torritix.myetraining.entities.RealVideo;
import com.torritix.myetraining.entities.Statistics;
import com.torritix.myetraining.entities.Subscription;
import com.torritix.myetraining.entities.Trainer;
import com.torritix.myetraining.entities.UpgradoTrainer;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.entities.UserRanking;
import com.torritix.myetraining.entities.VideoPackage;
import com.torritix.myetraining.entities.WsTransaction;
import com.torritix.myetraining.network.Connectivity;
import com.torritix.myetraining.utils.Logging;
import com.torritix.myetraining.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WsFacade {


    /**
     * Number of records synchronizeHistory asks for in each page request. If the server reports 3
     * total pages, that loop makes three requests of up to 10 records each.
     */
    private static final int SYNCH_PAGE_SIZE = 10;

    /**
     * Created lazily by getInstance and then shared for the rest of the process; the constructor
     * is private, so this is the only instance any caller gets.
     */
    private static WsFacade instance;


    /**
     * Always an application context, because getInstance is the only caller of the private
     * constructor and passes getApplicationContext(). Holding it in a static singleton therefore
     * keeps no Activity alive. It serves connectivity checks, local broadcasts and the
     * profile-picture file lookups.
     */
    private final Context context;

    /* Managers */
    private final HistoryManager historyManager;
    private final StatisticsManager statisticsManager;
    private final VideoManager videoManager;
    private final UserManager userManager;
    private final BadgeManager badgeManager;
    private final CourseMapManager courseMapManager;
    private final ProgramManager programManager;
    private final ChallengeManager challengeManager;
    private final SettingsManager settingsManager;
    private final PurchaseManager purchaseManager;
    private final CouponManager couponManager;
    private final EliteGruppoManager eliteGruppoManager;
    private final ContractManager contractManager;
    private final EventManager eventManager;


    /**
     * Returns the shared facade and builds it on the first call. The context argument is read only
     * on that first call, so later callers may pass any context and still get the same object.
     */
    public static WsFacade getInstance(Context context) {
        if (instance == null) {
            instance = new WsFacade(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * Each manager is built once here with no arguments and reused by every later call on this
     * facade; none of them receives the context.
     */
    private WsFacade(Context context) {
        this.context = context;

        historyManager = new HistoryManager();
        statisticsManager = new StatisticsManager();
        videoManager = new VideoManager();
        userManager = new UserManager();
        badgeManager = new BadgeManager();
        courseMapManager = new CourseMapManager();
        programManager = new ProgramManager();
        challengeManager = new ChallengeManager();
        settingsManager = new SettingsManager();
        purchaseManager = new PurchaseManager();
        couponManager = new CouponManager();
        eliteGruppoManager = new EliteGruppoManager();
        contractManager = new ContractManager();
        eventManager = new EventManager();
    }


    /* ############################### Users ################################ */


    public User login(String userName, String password) throws WsException {
        // Fails fast with a WsException before any request is sent when the device reports no
        // connection.
        ensureConnected();
        Logging.verbose("Chiamata al servizio di autenticazione con credenziali: " +
                "{username: \"" + userName + "\", password: \"***\"}");

        User retrieved = null;
        // Exceptions of any kind from the primary lookup are printed and swallowed, so the
        // fallback lookup below still gets a chance.
        try {
            retrieved = userManager.getUserInfo(userName, password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fallback runs only when the primary lookup returned null or threw. Its own
        // WsException is not caught and leaves login as it is.
        if (retrieved == null) {
            retrieved = userManager.getUserInfoFallback(userName, password);
        }
        // When both lookups yield nothing, login throws error code 14 with status code 0 directly,
        // not through sendBroadcastUnauthorized, so no UNAUTHORIZED broadcast is sent during
        // login.
        if (retrieved == null) {
            WsException ex = new WsException(14);
            ex.setStatusCode(0);
            throw ex;
        }


        Subscription sub = null;
        // Subscription and picture are optional extras. A failure in either is printed and the
        // user from the lookup is still returned.
        try {
            sub = userManager.getUserSubscription(retrieved);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (sub != null) {
            // A subscription without a term date gets new Date(0), the epoch instant. So once a
            // subscription is found, termDate is set to a real date rather than left as it was.
            if (sub.getTermDate() != null) {
                retrieved.setTermDate(sub.getTermDate());
            } else {
                retrieved.setTermDate(new Date(0));
            }
            retrieved.setLicence(sub.getCode());
        }

        byte[] imageBytes = null;
        try {
            imageBytes = userManager.getUserImage(retrieved);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The picture is saved only when bytes arrived, they decode to a bitmap, and Utils
        // supplies a target file. Otherwise picturePath stays unset.
        if (imageBytes != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(
                    imageBytes, 0, imageBytes.length);
            File imageFile = Utils.getInstance(context).getProfilePictureFile();

            if (bitmap != null && imageFile != null) {
                try {
                    // The old picture is deleted first. If deletion fails only a warning is
                    // logged, and the FileOutputStream opened next truncates and overwrites the
                    // file anyway.
                    if (imageFile.exists() && !imageFile.delete()) {
                        Logging.warning("Impossibile cancellare immagine profilo");
                    }
                    FileOutputStream outputStream = new FileOutputStream(imageFile);
                    // Re-encodes as JPEG at quality 90 whatever format the service sent, so the
                    // stored file is always JPEG.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    bitmap.recycle();
                    // picturePath is set only after compress, flush and close succeed. An
                    // IOException on the way skips this line and leaves the user without a local
                    // picture.
                    retrieved.setPicturePath(imageFile.getPath());
                } catch (IOException e) {
                    // Ignorato
                }
            }
        }

        return retrieved;
    }


    public void recoverPassword(String userName) throws WsException {
        ensureConnected();
        if (TextUtils.isEmpty(userName)) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (recoverPassword)");
        }
        userManager.postRecoverPassword(userName);
    }


    public User register(String email, String password, String firstName, String lastName, File image)
            throws WsException {
        ensureConnected();
        User registered = userManager.putUser(email, password, firstName, lastName);
        // A null result from putUser skips the image and subscription steps, and register returns
        // null.
        if (registered != null) {
            if (image != null) {
                Logging.verbose("Registrazione con immagine");
                // The chosen image is decoded from disk and re-encoded as JPEG at quality 90
                // before upload, the same format login stores.
                Bitmap bmp = BitmapFactory.decodeFile(image.getPath());
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                if (bmp != null) {
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                }
                userManager.postUserImage(registered, stream.toByteArray());
                if (bmp != null) {
                    bmp.recycle();
                }
                // The path recorded is the caller's source file itself, not the profile-picture
                // file that login writes to.
                registered.setPicturePath(image.getPath());
            }

            // Unlike login, nothing here catches a WsException from the image upload or the
            // subscription lookup. It propagates to the caller even though putUser has already
            // returned a user.
            Subscription sub = userManager.getUserSubscription(registered);
            if (sub != null) {
                // A missing term date becomes the epoch, the same rule login applies.
                if (sub.getTermDate() != null) {
                    registered.setTermDate(sub.getTermDate());
                } else {
                    registered.setTermDate(new Date(0));
                }
                registered.setLicence(sub.getCode());

            }
        }
        return registered;
    }


    public void updateUserData(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (updateUserData)");
        }

        // sendBroadcastUnauthorized always rethrows, so callers still see every WsException. The
        // catch only adds the UNAUTHORIZED broadcast when the code is 14; the same pattern is used
        // throughout this class.
        try {
            userManager.postUserInfo(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }

    public List<Province> downloadProvinces(String itCountryId, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null || itCountryId == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadProvinces)");
        }

        // Goes through videoManager rather than userManager. The return null after the try only
        // satisfies the compiler: the try either returns or the catch rethrows.
        try {
            return videoManager.getProvinceList(itCountryId, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

        return null;
    }


    public void updateUserPassword(User user, String password) throws WsException {
        ensureConnected();
        if (user == null || TextUtils.isEmpty(password)) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (updateUserPassword)");
        }
        try {
            // The new password goes to the service as given; an empty or null password is rejected
            // above with IllegalArgumentException, which bypasses the broadcast.
            userManager.postUserPassword(user, password);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    public void updateUserProfileImage(User user, File imageFile) throws WsException {
        ensureConnected();
        // A missing or nonexistent file is rejected up front with IllegalArgumentException, before
        // any decoding or request.
        if (user == null || imageFile == null || !imageFile.exists()) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (updateUserProfileImage");
        }

        try {
            Bitmap bmp = BitmapFactory.decodeFile(imageFile.getPath());
            // An undecodable file raises WsException.generic() inside the try, so it also passes
            // through sendBroadcastUnauthorized on its way to the caller.
            if (bmp == null) {
                throw WsException.generic();
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Re-encoded as JPEG at quality 90 in memory; the whole byte array is sent in one
            // request.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            userManager.postUserImage(user, stream.toByteArray());
            bmp.recycle();
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Fetches the user record with the given credentials through the same primary lookup login
     * uses, without the fallback, subscription or picture steps, and with auth errors broadcast.
     */
    public User downloadUserData(String userName, String password) throws WsException {
        ensureConnected();
        User retrieved = null;
        if (userName == null || password == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadUserData)");
        }

        try {
            retrieved = userManager.getUserInfo(userName, password);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return retrieved;
    }


    /**
     * Downloads a user's picture by numeric id and stores it as JPEG in imageFile, replacing its
     * contents. Only the request and the connectivity check can throw. A null or empty response
     * writes nothing, and decode or file errors are printed and swallowed, so a normal return does
     * not prove the file was written.
     */
    public void downloadUserImage(long userId, File imageFile) throws WsException {
        ensureConnected();
        byte[] imageBytes = userManager.getUserImage(userId);
        OutputStream ostream = null;
        if (imageBytes != null) {
            try {
                if (imageBytes.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    // A failed decode is turned into an IOException so it lands in the same catch
                    // as write errors instead of reaching compress with a null bitmap.
                    if (bitmap == null) {
                        throw new IOException("Immagine profilo non decodificabile");
                    }
                    ostream = new BufferedOutputStream(new FileOutputStream(imageFile));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                    ostream.flush();
                    bitmap.recycle();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Closed in finally so the file handle is released even when compress or flush
                // throws.
                if (ostream != null) {
                    try {
                        ostream.close();
                    } catch (Exception e) {
                        // Ignorato
                    }
                }
            }
        }
    }


    /**
     * Follows the same download-and-store flow as downloadUserImage, for the user's QR code image
     * written to qrFile. A decoding or writing error is printed and swallowed, and errors from the
     * request itself propagate without broadcast.
     */
    public void getQrCode(User user, File qrFile) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadUserData)");
        }

        byte[] imageBytes = userManager.getQrCode(user);
        OutputStream ostream = null;
        if (imageBytes != null) {
            try {
                if (imageBytes.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    ostream = new BufferedOutputStream(new FileOutputStream(qrFile));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                    ostream.flush();
                    bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (ostream != null) {
                    try {
                        ostream.close();
                    } catch (Exception e) {
                        // Ignorato
                    }
                }
            }
        }
    }


    /**
     * Builds the authorization value from the user's stored username and password through WsUtils,
     * with no network call. A null user yields null.
     */
    public String getAuth(User user) {
        if (user == null) {
            return null;
        }
        return WsUtils.getInstance().getAuthorization(user.getUsername(), user.getPassword());
    }


    /**
     * Returns the fixed QR code endpoint; nothing about a particular user is added to it here.
     */
    public String getQrCodeUrlForUser() {
        return Urls.QR_CODE;
    }


    /**
     * Fills the numeric user id into the Urls.USER_IMAGE format string with String.format; no
     * request is made.
     */
    public String getProfileImageUrl(long userWsId) {
        return String.format(Urls.USER_IMAGE, userWsId);
    }


    /**
     * Pages through public users. startId, pageNumber, pageSize and the txt filter go to
     * userManager unchanged, and only the requester is required.
     */
    public Page<User> getPublicUsers(long startId, int pageNumber, int pageSize, User requester, String txt)
            throws WsException {
        ensureConnected();
        if (requester == null) {
            throw new IllegalArgumentException();
        }
        Page<User> rv;
        try {
            rv = userManager.getUserPublicList(startId, pageNumber, pageSize, requester, txt);
        } catch (WsException e) {
            rv = null;
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Skips both the connectivity check and the request for a null or empty email and returns
     * false. Otherwise the manager's answer is returned, with auth errors broadcast.
     */
    public boolean checkEmail(String email) throws WsException {
        boolean rv = false;
        if (!TextUtils.isEmpty(email)) {
            try {
                rv = userManager.checkEmail(email);
            } catch (WsException e) {
                sendBroadcastUnauthorized(e);
            }
        }
        return rv;
    }


    /**
     * Removes the user's account through userManager; the argument check message reads like
     * updateUserData's, so logs alone do not tell the two apart.
     */
    public void deleteAccount(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (updateUserData)");
        }

        try {
            userManager.deleteAccount(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Neither this nor hasIssues calls ensureConnected or routes errors through
     * sendBroadcastUnauthorized, so whatever the manager throws reaches the caller as is.
     */
    public void clearIssues(User user) throws WsException {
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (clearIssues");
        }
        userManager.postUserProblemsClear(user);
    }


    /**
     * Returns the manager's boolean directly; a null user is rejected before any request.
     */
    public boolean hasIssues(User user) throws WsException {
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (hasIssues)");
        }
        return userManager.getUserProblems(user);
    }


    /* ########################### Settings ################################# */


    public Parameters downloadParameters(User user) throws WsException {
        // Errors from the settings request propagate directly with no broadcast, unlike most calls
        // in this class.
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException();
        }

        return userManager.getUserSettings(user);
    }


    /**
     * Only user and settings are required; trainer is forwarded as given, null included, and
     * errors propagate without broadcast.
     */
    public void updateParameters(User user, Parameters settings, Trainer trainer)
            throws WsException {
        ensureConnected();
        if (user == null || settings == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (updateParameters)");
        }

        userManager.postUserSettings(user, settings, trainer);
    }

    /**
     * Enabling and disabling below go to separate manager calls with the same argument check and
     * error handling.
     */
    public void enableEliteGruppo(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (enableEliteGruppo)");
        }

        try {
            eliteGruppoManager.postEnableEliteGruppo(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }

    public void disableEliteGruppo(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (disableEliteGruppo)");
        }

        try {
            eliteGruppoManager.postDisableEliteGruppo(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * enabledTeachers carries both an all-teachers flag and an id list; both go to the manager
     * together, and only null objects are rejected here.
     */
    public void enableTeachers(EnabledTeachers enabledTeachers, User user) throws WsException {
        ensureConnected();
        if (user == null || enabledTeachers == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (enableEliteGruppoTeachers)");
        }

        try {
            eliteGruppoManager.postEnableTeachers(enabledTeachers, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }

    /* ############################# Videos ################################# */


    public Page<Country> downloadCountries(long startId, int pageSize, User loggedUser)
            throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadCountries)");
        }

        // startId and pageSize go to videoManager as given, with no range checks in this class.
        try {
            return videoManager.getCountryList(startId, pageSize, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

        return null;
    }


    /**
     * Returns a page of the user's transactions, or null only if the manager returns null.
     */
    public Page<WsTransaction> getTransactions(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (getTransactions)");
        }
        Page<WsTransaction> result = null;
        try {
            result = userManager.getTransactions(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return result;
    }


    /**
     * Only the user is checked; transaction may be null here and is forwarded to videoManager as
     * is. Errors propagate without broadcast.
     */
    public void purchasePackage(FailedTransaction transaction, User user)
            throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (purchaseVideo)");
        }

        videoManager.postPurchasePackage(transaction, user);
    }


    /**
     * Both user and transaction are required. Returns the Subscription that userManager produces
     * for the purchase, and errors propagate without broadcast.
     */
    public Subscription purchaseSubscription(User user, FailedTransaction transaction) throws WsException {
        ensureConnected();
        if (user == null || transaction == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (purchaseSubscription)");
        }

        return userManager.postUserSubscription(user, transaction);
    }


    /**
     * Same checks and error handling as purchasePackage, but posts a single-video purchase.
     */
    public void purchaseVideo(FailedTransaction transaction, User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (purchaseVideo)");
        }

        videoManager.postPurchaseVideo(transaction, user);
    }


    /**
     * Returns the user's purchase orders one page at a time, sorted by the sortBy value passed
     * through.
     */
    public Page<PurchaseOrder> getPurchases(long startId, int pageSize, String sortBy, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (getPurchases)");
        }
        // The manager takes pageSize before the offset, and startId is cast to int, so only its
        // low 32 bits survive: an id of 5 stays 5, while values above Integer.MAX_VALUE wrap.
        // Callers must keep startId within int range.
        Page<PurchaseOrder> result = purchaseManager.getPurchasesList(pageSize, (int) startId, sortBy, loggedUser);
        // A null result is reported with the same message ensureConnected uses, so offline and
        // empty-answer failures look alike to the caller. It is thrown outside any catch, so no
        // broadcast.
        if (result == null) {
            throw new WsException(0, "Network unavailable!");
        }
        return result;
    }


    public void postPurchase(FailedTransaction transaction, User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (purchaseVideo)");
        }

        purchaseManager.postPurchase(transaction, user);
    }


    /**
     * Returns the user's current subscription or null when the manager finds none.
     */
    public Subscription getSubscription(User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (getSubscription)");
        }

        Subscription rv = null;
        try {
            rv = userManager.getUserSubscription(loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

        return rv;
    }

    /**
     * range is forwarded unchecked; its length and null handling are left to userManager.
     */
    public List<Subscription> getSubscriptions(User loggedUser, Date[] range) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (getSubscription)");
        }

        List<Subscription> rv = null;
        try {
            rv = userManager.getSubscriptionList(loggedUser, range);
            // A null list is turned into the same Network unavailable exception ensureConnected
            // uses. Since it is thrown inside the try, it also passes through
            // sendBroadcastUnauthorized on its way out.
            if (rv == null) {
                throw new WsException(0, "Network unavailable!");
            }
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

        return rv;
    }


    /**
     * Both a non-empty linking code and a user are required before the request is sent.
     */
    public void linkSubscription(String linkingCode, User loggedUser) throws WsException {
        ensureConnected();
        if (TextUtils.isEmpty(linkingCode) || loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (linkSubscription)");

        }

        try {
            userManager.postSubscriptionLink(linkingCode, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Only the logged user is needed; no code or email is involved in this unlink.
     */
    public void unlinkMe(User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (unlinkMe)");

        }

        try {
            userManager.postSubscriptionUnlinkMe(loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Unlinks the subscription from the given email, which must be non-empty.
     */
    public void unlinkSubscription(String email, User loggedUser) throws WsException {
        ensureConnected();
        if (TextUtils.isEmpty(email) || loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (unlinkSubscription)");
        }
        try {
            userManager.postSuscriptionUnlink(email, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Returns the user's most recently expired subscription, or null when the manager returns
     * null.
     */
    public Subscription getUserLastExpiredSubscription(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (getUserLastExpiredSubscription)");
        }
        Subscription rv = null;
        try {
            rv = userManager.getLastExpiredSubscription(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }

    /**
     * Errors from accepting contracts propagate without broadcast, unlike most calls in this
     * class.
     */
    public void postUserAcceptContracts(Parameters settings, User user) throws WsException {
        ensureConnected();
        if (user == null || settings == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (postUserAcceptContracts)");
        }

        userManager.acceptContracts(settings, user);
    }

    /**
     * Returns the Subscription from the manager directly; there is no catch, so errors reach the
     * caller without broadcast.
     */
    public Subscription convertSlaveSubsriptionIntoMaster(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (convertSlaveSubsriptionIntoMaster)");
        }
       return userManager.convertSlaveSubscriptionIntoMaster(user);
    }

    /**
     * Both a non-empty coupon code and a user are required. Returns the CouponActivated built by
     * couponManager describing what the coupon unlocked.
     */
    public CouponActivated consumeCoupon(String couponCode, User user) throws WsException {
        ensureConnected();
        if (TextUtils.isEmpty(couponCode) || user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (consumeCoupon)");
        }

        CouponActivated rv = null;
        try {
            rv = couponManager.postConsumeCoupon(couponCode, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;

    }

    /**
     * The false default is returned only if the manager itself answers false, because any
     * WsException is rethrown by sendBroadcastUnauthorized.
     */
    public boolean isCouponsEnabled(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (winBadge)");
        }


        boolean rv = false;
        try {
            rv = settingsManager.getIsCouponsEnabled(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

        return rv;
    }

    /* ############################# History ################################ */


    public void deleteHistoryRecord(String recordWsId, User user) throws WsException {
        // A null or empty remote id is rejected before the request, so only records already known
        // to the service can be deleted.
        ensureConnected();
        if (TextUtils.isEmpty(recordWsId) || user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (deleteHistoryRecord)");
        }
        try {
            historyManager.deleteHistory(recordWsId, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Fetches one page of remote history filtered by the optional criteria and a reference time. A
     * null criteria means no filtering: durations and distances span 0 to Integer.MAX_VALUE, dates
     * and name are null, and linkedOnly is false.
     */
    public Page<HistoryRecord> downloadHistoryPage(long startId,
                                                   int pageSize,
                                                   int sortByDate,
                                                   HistorySearchCriteria criteria,
                                                   Date time,
                                                   User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadHistory)");
        }
        Page<HistoryRecord> rv = null;

        // -1 in the criteria means no limit. Minimums become 0 and maximums Integer.MAX_VALUE, so
        // criteria with minDuration -1 and maxDuration 3600 give the range 0 to 3600.
        int minDuration = criteria == null ? -1 : criteria.getMinDuration();
        if (minDuration == -1) {
            minDuration = 0;
        }
        int maxDuration = criteria == null ? -1 : criteria.getMaxDuration();
        if (maxDuration == -1) {
            maxDuration = Integer.MAX_VALUE;
        }
        int minDistance = criteria == null ? -1 : criteria.getMinDistance();
        if (minDistance == -1) {
            minDistance = 0;
        }
        int maxDistance = criteria == null ? -1 : criteria.getMaxDistance();
        if (maxDistance == -1) {
            maxDistance = Integer.MAX_VALUE;
        }

        // Each date bound is formatted with WsUtils.formatDate only when present; a missing bound
        // stays null, as does referenceDate for a null time.
        String fromDate = criteria == null || criteria.getStartDate() == null ?
                null : WsUtils.getInstance().formatDate(criteria.getStartDate());
        String toDate = criteria == null || criteria.getEndDate() == null ?
                null : WsUtils.getInstance().formatDate(criteria.getEndDate());
        String referenceDate = time == null ? null : WsUtils.getInstance().formatDate(time);

        String nameLike = criteria == null ? null : criteria.getName();
        // linkedOnly is true only with non-null criteria whose challenge-enabled flag is set.
        boolean linkedOnly = criteria != null && criteria.isChallengeEnabledOnly();
        try {
            rv = historyManager.getHistoryList(startId, pageSize, sortByDate,
                    nameLike, minDuration, maxDuration, minDistance, maxDistance,
                    fromDate, toDate, referenceDate, linkedOnly,  loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Returns a single record with its samples as built by the manager; historyRecordWsId is not
     * checked here and goes to the manager as given.
     */
    public HistoryRecordWithSamples downloadHistoryRecord(String historyRecordWsId, User loggedUser)
            throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadHistoryRecord)");
        }
        HistoryRecordWithSamples rv = null;
        try {
            rv = historyManager.getHistory(historyRecordWsId, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Collects every remote history record reported for the given date into one list by walking
     * pages of SYNCH_PAGE_SIZE records.
     */
    public List<HistoryRecord> synchronizeHistory(Date date, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile eseguire la richiesta (synchronizeHistory)");
        }
        List<HistoryRecord> rv = new ArrayList<>();
        String dateStr;
        // A null date skips all requests and returns an empty list, not null.
        if (date != null) {
            dateStr = WsUtils.getInstance().formatDate(date);
            Page<HistoryRecord> page;
            long pageNumber = 0;
            long total;

            do {
                Logging.info("Sincronizzazione storico, pagina: " + pageNumber);
                try {
                    // pageNumber is post-incremented, so with 3 total pages the requests use 0, 1
                    // and 2, and the loop ends when pageNumber reaches 3.
                    page = historyManager.getHistorySync(pageNumber++, SYNCH_PAGE_SIZE, dateStr, loggedUser);
                } catch (WsException e) {
                    sendBroadcastUnauthorized(e);
                    page = null;
                }
                // A null page sets total to 0, which ends the loop after the current request.
                if (page != null) {
                    rv.addAll(page.getRecords());
                    total = page.getTotalPages();
                } else {
                    total = 0;
                }
            } while (pageNumber < total);
        }

        return rv;
    }


    /**
     * Applies the same -1 defaults and date formatting as downloadHistoryPage but does not call
     * ensureConnected. type goes to the manager unchanged.
     */
    public HistoryStatistics downloadStatistics(int type,
                                                HistorySearchCriteria criteria,
                                                Date time,
                                                User loggedUser) throws WsException {
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadStatistics)");
        }

        HistoryStatistics rv = null;

        int minDuration = criteria == null ? -1 : criteria.getMinDuration();
        if (minDuration == -1) {
            minDuration = 0;
        }
        int maxDuration = criteria == null ? -1 : criteria.getMaxDuration();
        if (maxDuration == -1) {
            maxDuration = Integer.MAX_VALUE;
        }
        int minDistance = criteria == null ? -1 : criteria.getMinDistance();
        if (minDistance == -1) {
            minDistance = 0;
        }
        int maxDistance = criteria == null ? -1 : criteria.getMaxDistance();
        if (maxDistance == -1) {
            maxDistance = Integer.MAX_VALUE;
        }

        String fromDate = criteria == null || criteria.getStartDate() == null ?
                null : WsUtils.getInstance().formatDate(criteria.getStartDate());
        String toDate = criteria == null || criteria.getEndDate() == null ?
                null : WsUtils.getInstance().formatDate(criteria.getEndDate());


        String referenceDate = time == null ? null : WsUtils.getInstance().formatDate(time);

        String nameLike = criteria == null ? null : criteria.getName();
        boolean linkedOnly = criteria != null && criteria.isChallengeEnabledOnly();
        try {
            rv = historyManager.getHistoryStats(type, nameLike, minDuration, maxDuration,
                    minDistance, maxDistance, fromDate, toDate, linkedOnly, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Fetches overall statistics with no filters and no connectivity check; only auth errors are
     * broadcast.
     */
    public HistoryStatistics downloadGeneralStatistics(User loggedUser) throws WsException {
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadGeneralStatistics");
        }
        HistoryStatistics rv = null;
        try {
            rv = historyManager.getHistoryGeneralStats(loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Uploads a record with its samples and zone lists. hrZones and powerZones are not
     * null-checked here. Returns the remote id string the manager produces, which is also logged.
     */
    public String uploadHistory(HistoryRecord record, List<HistoryRecord.Sample> samples,
                                List<HistoryRecord.HrZone> hrZones,
                                List<HistoryRecord.PowerZone> powerZones,
                                User loggedUser) throws WsException {
        ensureConnected();
        if (record == null || samples == null || loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (uploadHistory)");
        }
        String rv = null;
        try {
            rv = historyManager.putHistory(record, samples, hrZones, powerZones, loggedUser);
            Logging.debug("Creata voce di storico remota con id: " + rv);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Pedaling variant of uploadHistory. The record and the pedaling package list are required,
     * and the remote id string is returned.
     */
    public String uploadPedalingHistory(HistoryRecord record, List<PedalingPackageData> pedalingPackageData,
                                        User loggedUser) throws WsException {
        ensureConnected();
        if (record == null || pedalingPackageData == null || loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (uploadPedalingHistory)");
        }
        String rv = null;
        try {
            rv = historyManager.putPedalingHistory(record, pedalingPackageData, loggedUser);
            Logging.debug("Creata voce di storico (pedalata) remota con id: " + rv);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;

    }


    /**
     * Only the user is checked; data and historyWsId are forwarded as given to historyManager.
     */
    public void updatePedalingPackageData(PedalingPackageData data, String historyWsId,
                                          User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (updatePedalingPackageData)");
        }
        try {
            historyManager.postPedalingSample(data, historyWsId, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

    }


    /**
     * The record must carry a non-empty web-service id, so it has to exist remotely before its
     * references can be updated.
     */
    public void updateHistoryReferences(HistoryRecord record, User loggedUser) throws WsException {
        ensureConnected();
        if (record == null || TextUtils.isEmpty(record.getWsId()) || loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (updateHistoryReferences)");
        }
        try {
            historyManager.postReferences(record, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

    }


    /**
     * Writes the video's elevation data into outFile through videoManager; nothing is returned to
     * the caller.
     */
    public void downloadElevationCsv(RealVideo video, File outFile, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null || outFile == null || video == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadElevationCsv)");
        }

        try {
            videoManager.getVideoData(video, outFile, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Returns nothing; the manager receives the video and the user, and this method only checks
     * arguments and handles errors.
     */
    public void downloadResolutions(RealVideo video, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null || video == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadResolutions)");
        }
        try {
            videoManager.getResolutionData(video, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

    }


    /**
     * Returns the videos contained in the given package as a single page.
     */
    public Page<RealVideo> downloadPackageContent(VideoPackage videoPackage, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null || videoPackage == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadPackageContent)");
        }

        Page<RealVideo> rv = null;
        try {
            rv = videoManager.getPackageContent(videoPackage, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Returns a page of the user's purchased videos starting at startId.
     */
    public Page<RealVideo> downloadPurchasedVideoList(long startId, int pageSize, User loggedUser)
            throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadPurchasedVideoList)");
        }
        Page<RealVideo> rv = null;
        try {
            rv = videoManager.getPurchasedVideos(startId, pageSize, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Fetches a video's comments and also downloads each author's picture into that author's
     * profile-picture file. Every comment triggers its own image request, so 10 comments by 3
     * authors make 10 downloads, rewriting each author's file more than once.
     */
    public Page<RealVideo.Comment> downloadVideoComments(RealVideo video, User loggedUser)
            throws WsException {
        ensureConnected();
        if (video == null || loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta(downloadVideoComments)");
        }

        Page<RealVideo.Comment> rv;
        try {
            long videoId = video.getWsId();
            rv = videoManager.getCommentList(videoId, loggedUser);
            if (rv != null) {
                // Page is iterated directly, so it works as an Iterable of its records.
                for (RealVideo.Comment comment : rv) {
                    long ownerId = comment.getUserId();
                    // An image failure for one author does not stop the loop. downloadUserImage
                    // throws only WsException, from its connectivity check or request, and that is
                    // ignored here.
                    try {
                        downloadUserImage(ownerId, Utils.getInstance(context).getProfilePictureFile(ownerId));
                    } catch (WsException e) {
                        // Non importa
                    }
                }
            }
        } catch (WsException e) {
            rv = null;
            sendBroadcastUnauthorized(e);
        }

        return rv;
    }


    /**
     * All filters go to videoManager as given. Unlike the history methods, startDate and endDate
     * arrive as strings already formatted by the caller.
     */
    public Page<RealVideo> downloadVideoList(boolean onlyMyVideos, long categoryId, int startId, int pageSize,
                                             String orderBy, boolean asc, boolean onlyFree,
                                             String startDate, String endDate, long ratingGE, long ratingLE, boolean trainerCalendar,
                                             User loggedUser, String filter, String language) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadVideoList)");
        }
        Page<RealVideo> rv = null;
        try {
            rv = videoManager.getVideoList(onlyMyVideos, categoryId, startId, pageSize, orderBy,
                    asc, onlyFree, startDate, endDate, ratingGE, ratingLE, trainerCalendar, loggedUser, filter, language);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Returns a page of video packages ordered by orderBy, passed through unchanged.
     */
    public Page<VideoPackage> downloadVideoPackageList(long startId, int pageSize, String orderBy, User loggedUser)
            throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadVideoPackageList)");
        }
        Page<VideoPackage> rv = null;
        try {
            rv = videoManager.getPackageList(startId, pageSize, orderBy, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

        return rv;
    }


    /**
     * Looks a video up by numeric id and returns the manager's RealVideo, or null only when the
     * manager returns null.
     */
    public RealVideo downloadVideoDetails(long videoId, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (downloadVideoDetails)");
        }

        RealVideo rv = null;
        try {
            rv = videoManager.getVideoDetails(videoId, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Returns the string produced by getVideoSegment for this video and user; no URL is built in
     * this class.
     */
    public String getRealVideoDownloadUrl(RealVideo video, User user) throws WsException {
        ensureConnected();
        if (video == null || user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (getRealVideoDownloadUrl)");
        }

        String rv = null;
        try {
            rv = videoManager.getVideoSegment(video, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Sends the comment for the video identified by its web-service id.
     */
    public void uploadComment(RealVideo.Comment comment, RealVideo video, User user) throws WsException {
        ensureConnected();
        if (comment == null || video == null || user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (uploadComment)");
        }

        try {
            long videoId = video.getWsId();
            videoManager.postComment(videoId, comment, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * A rating is sent as a Comment object too, through a separate manager call from
     * uploadComment.
     */
    public void uploadRating(RealVideo.Comment comment, RealVideo video, User user) throws WsException {
        ensureConnected();
        if (comment == null || video == null || user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (uploadRating)");
        }
        try {
            long videoId = video.getWsId();
            videoManager.postRating(videoId, comment, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Both video and user are required; the manager receives the whole video object.
     */
    public void protectVideo(RealVideo video, User user) throws WsException {
        ensureConnected();
        if (video == null || user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (protectVideo)");
        }
        try {
            videoManager.postProtectVideo(video, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }


    }

    /**
     * The false default reaches the caller only when the manager answers false, since errors
     * rethrow.
     */
    public boolean hasAlreadyVoted(RealVideo video, User user) throws WsException {
        ensureConnected();
        if (video == null || user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (hasAlreadyVoded)");
        }
        boolean hasAlreadyVoted = false;

        try {
           hasAlreadyVoted = videoManager.hasAlreadyVoted(video, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

        return hasAlreadyVoted;
    }



    /* ############################## Programs ############################### */


    public long getProgramTimestamp(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException();
        }
        // 0 is returned only if the manager returns it; any WsException is rethrown.
        long rv = 0;
        try {
            rv = programManager.getTimestamp(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Both timestamps go to programManager unchanged and no ordering between them is checked here.
     * Returns a page of programs with their segments.
     */
    public Page<ProgramWithSegments> alignPrograms(long oldestTimestamp, long lastSyncTimestamp,
                                                   User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException();
        }
        Page<ProgramWithSegments> rv = null;
        try {
            rv = programManager.alignPrograms(oldestTimestamp, lastSyncTimestamp, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Sits among the program calls but uses challengeManager, fetching received challenges aligned
     * to the given timestamp.
     */
    public List<Challenge> alignReceivedChallenges(long timestamp, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException();
        }
        List<Challenge> rv = null;
        try {
            rv = challengeManager.getReceivedChallengesAlignment(timestamp, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * A null or empty wsId is rejected before any request.
     */
    public ProgramWithSegments getProgram(String wsId, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null || TextUtils.isEmpty(wsId)) {
            throw new IllegalArgumentException();
        }
        ProgramWithSegments rv = null;
        try {
            rv = programManager.getProgram(wsId, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Same checks as getProgram; the delete itself returns nothing.
     */
    public void deleteProgram(String wsId, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null || TextUtils.isEmpty(wsId)) {
            throw new IllegalArgumentException();
        }
        try {
            programManager.deleteProgram(wsId, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

    }


    /**
     * Creating goes through postProgram; segments must be non-null but may be empty.
     */
    public ProgramWithSegments createProgram(Program program, List<Program.Segment> segments, User loggedUser)
            throws WsException {
        ensureConnected();
        if (program == null || segments == null || loggedUser == null) {
            throw new IllegalArgumentException();
        }
        ProgramWithSegments rv = null;
        try {
            rv = programManager.postProgram(program, segments, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Updating goes through putProgram, with the same checks as createProgram.
     */
    public ProgramWithSegments updateProgram(Program program, List<Program.Segment> segments, User loggedUser)
            throws WsException {
        ensureConnected();
        if (program == null || segments == null || loggedUser == null) {
            throw new IllegalArgumentException();
        }
        ProgramWithSegments rv = null;
        try {
            rv = programManager.putProgram(program, segments, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /* ############################# Courses ################################ */


    public long getMapTimestamp(User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException();
        }
        // 0 is returned only if the manager returns it; any WsException is rethrown.
        long rv = 0;
        try {
            rv = courseMapManager.getTimestamp(loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Returns a page of maps with their points; both timestamps are forwarded unchanged.
     */
    public Page<CourseMapWithPoints> alignMaps(long oldestTimestamp, long lastSyncTimestamp,
                                               User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException();
        }
        Page<CourseMapWithPoints> rv = null;
        try {
            rv = courseMapManager.alignMaps(oldestTimestamp, lastSyncTimestamp, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Returns one map with its points and waypoints, looked up by a non-empty wsId.
     */
    public CourseMapWithPoints getMap(String wsId, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null || TextUtils.isEmpty(wsId)) {
            throw new IllegalArgumentException();
        }
        CourseMapWithPoints rv = null;
        try {
            rv = courseMapManager.getMap(wsId, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Same checks as getMap; the delete itself returns nothing.
     */
    public void deleteMap(String wsId, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null || TextUtils.isEmpty(wsId)) {
            throw new IllegalArgumentException();
        }
        try {
            courseMapManager.deleteMap(wsId, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Creating requires non-null lists, and points must also be non-empty; an empty waypoint list
     * is accepted.
     */
    public CourseMapWithPoints createMap(CourseMap map, List<CourseMap.Point> points,
                                         List<CourseMap.Waypoint> waypoints, User loggedUser)
            throws WsException {
        ensureConnected();
        if (map == null || points == null || waypoints == null || loggedUser == null) {
            throw new IllegalArgumentException();
        }

        CourseMapWithPoints rv = null;

        // An empty point list is rejected with WsException.generic(), thrown before the try, so it
        // never reaches sendBroadcastUnauthorized.
        if (points.size() == 0) {
            throw WsException.generic();
        }

        try {
            rv = courseMapManager.postMap(map, points, waypoints, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

        return rv;
    }


    /**
     * Update counterpart of createMap using putMap, with the same rule that points must not be
     * empty.
     */
    public CourseMapWithPoints updateMap(CourseMap map, List<CourseMap.Point> points,
                                         List<CourseMap.Waypoint> waypoints, User loggedUser)
            throws WsException {
        ensureConnected();
        if (map == null || points == null || waypoints == null || loggedUser == null) {
            throw new IllegalArgumentException();
        }

        // Checked after the null checks and before any request, so an empty map never reaches the
        // service.
        if (points.size() == 0) {
            throw WsException.generic();
        }

        CourseMapWithPoints rv = null;
        try {
            rv = courseMapManager.putMap(map, points, waypoints, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

        return rv;
    }


    /* ############################## Badges ################################ */


    public List<Badge> getBadges(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (getBadges)");
        }

        // Returns the full badge list from badgeManager.
        List<Badge> rv = null;
        try {
            rv = badgeManager.getBadges(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }

        return rv;
    }


    /**
     * Returns only the web-service ids of badges the user has won, not Badge objects.
     */
    public List<Long> getWonBadges(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException();
        }
        List<Long> rv = null;
        try {
            rv = badgeManager.getWonBadgesIds(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Only the badge's web-service id is sent, not the whole badge.
     */
    public void winBadge(Badge badge, User user) throws WsException {
        ensureConnected();
        if (badge == null || user == null) {
            throw new IllegalArgumentException();
        }

        try {
            badgeManager.postWinBadge(badge.getWsId(), user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /* ############################# Statistics ############################# */


    public void uploadStatisticRow(Statistics.Row row, User user,
                                   String statisticsUrl) throws WsException {
        ensureConnected();
        // The target URL comes from the caller and must be non-empty; the row is posted there
        // rather than to a fixed endpoint.
        if (row == null || user == null || TextUtils.isEmpty(statisticsUrl)) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (uploadStatisticsRow)");
        }

        try {
            statisticsManager.postStatisticsRow(row, user, statisticsUrl);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Uploads a whole Statistics object through a separate manager call from uploadStatisticRow.
     */
    public void uploadStatistics(Statistics stats, User user) throws WsException {
        ensureConnected();
        if (stats == null || user == null) {
            throw new IllegalArgumentException("Impossibile inoltrare la richiesta (uploadStatistics)");
        }

        try {
            statisticsManager.postStatistics(stats, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /* ############################### Internals ############################## */

    private void ensureConnected() throws WsException {
        // Connectivity is asked on every call with nothing cached, so a network change is seen by
        // the next facade call.
        if (!Connectivity.getInstance(context).isConnected()) {
            throw new WsException(0, "Network unavailable!");
        }
    }


    // Notifies the app when the error is an authorization failure, then always rethrows
    private void sendBroadcastUnauthorized(WsException exception) throws WsException {
        // 14 is the same code login throws when neither lookup returns a user.
        if (exception.getErrorCode() == 14) {
            Intent unauthorized = new Intent(Constants.Actions.UNAUTHORIZED);
            // LocalBroadcastManager delivers the intent only to receivers registered within this
            // app's process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(unauthorized);
        }
        // Because this always throws, code after each caller's catch block runs only when the
        // manager call succeeded.
        throw exception;
    }


    /* ############################## Challenges ############################## */


    public Challenge launchChallenge(Challenge challenge, User user) throws WsException {
        ensureConnected();
        // The else branch runs only after both arguments pass the null check.
        if (user == null || challenge == null) {
            throw new IllegalArgumentException();
        } else {
            Challenge rv = null;
            try {
                rv = challengeManager.postChallengeLaunch(challenge, user);
            } catch (WsException e) {
                sendBroadcastUnauthorized(e);
            }
            return rv;
        }
    }


    /**
     * Unlike the other challenge calls, user is not checked here and is passed to the manager as
     * given.
     */
    public ChallengeStatistics getChallengeStatistics(User user) throws WsException {
        ensureConnected();
        ChallengeStatistics rv = null;
        try {
            rv = challengeManager.getChallengeStatistics(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Page number and size go to the manager unchanged; unreadOnly limits the result to unread
     * challenges as the manager defines them.
     */
    public List<Challenge> getReceivedChallenges(int pageNumber, int pageSize, boolean unreadOnly, User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException();
        }
        List<Challenge> rv = null;
        try {
            rv = challengeManager.getReceivedChallenges(pageNumber, pageSize, unreadOnly, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Launched counterpart of getReceivedChallenges with the same parameters and handling.
     */
    public List<Challenge> getLaunchedChallenges(int pageNumber, int pageSize, boolean unreadOnly, User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException();
        }
        List<Challenge> rv = null;
        try {
            rv = challengeManager.getLaunchedChallenges(pageNumber, pageSize, unreadOnly, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;

    }


    /**
     * Only the challenge's web-service id is sent, not the whole challenge.
     */
    public Challenge acceptChallenge(Challenge challenge, User user) throws WsException {
        ensureConnected();
        if (challenge == null || user == null) {
            throw new IllegalArgumentException();
        }
        Challenge rv = null;
        try {
            long challengeId = challenge.getWsId();
            rv = challengeManager.postChallengeAccept(challengeId, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Like acceptChallenge, only the challenge's web-service id is sent.
     */
    public Challenge rejectChallenge(Challenge challenge, User user) throws WsException {
        ensureConnected();
        if (challenge == null || user == null) {
            throw new IllegalArgumentException();
        }
        Challenge rv = null;
        try {
            long challengeId = challenge.getWsId();
            rv = challengeManager.postChallengeReject(challengeId, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * The whole challenge object is sent, unlike accept and reject.
     */
    public Challenge uploadChallengeResult(Challenge challenge, User user) throws WsException {
        ensureConnected();
        if (challenge == null || user == null) {
            throw new IllegalArgumentException();
        }
        Challenge rv = null;
        try {
            rv = challengeManager.postChallengeResult(challenge, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * The challenge is identified by its web-service id; page selects which ranking page to fetch.
     */
    public Page<UserRanking> getChallengeRanking(long challengeWsId, int page, User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException();
        }
        Page<UserRanking> rv = null;
        try {
            rv = challengeManager.getChallengeRanking(challengeWsId, page, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /* ############################### Push ############################## */


    public void postPushToken(String token, User user) throws WsException {
        ensureConnected();
        // Only the user is checked; a null token is forwarded to the manager as given.
        if (user == null) {
            throw new IllegalArgumentException();
        }
        try {
            userManager.postPushToken(token, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }

    /* ############################## Contracts ############################## */

    public List<Contract> getContracts() throws WsException {
        ensureConnected();
        // No user is needed for the general contract list.
        List<Contract> rv = null;
        try {
            // The manager returns a page; only its records are handed back, and a null page gives
            // null.
            Page<Contract> page = contractManager.getContracts();
            if (page != null) {
                rv = page.getRecords();
            }
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * Same unwrapping as getContracts, limited to the given user's contracts.
     */
    public List<Contract> getUserContracts(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException();
        }
        List<Contract> rv = null;
        try {
            Page<Contract> page = contractManager.getUserContracts(user);
            if (page != null) {
                rv = page.getRecords();
            }
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return rv;
    }


    /**
     * The contract is named by its url, which is forwarded unchecked.
     */
    public void acceptContract(String url, User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException();
        }
        try {
            contractManager.acceptContract(url, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Newsletter consent goes through contractManager, like contract acceptance.
     */
    public void acceptNewsletter(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException();
        }
        try {
            contractManager.acceptNewsletter(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /**
     * Withdraws newsletter consent through contractManager; only the user is checked.
     */
    public void revokeNewsletter(User user) throws WsException {
        ensureConnected();
        if (user == null) {
            throw new IllegalArgumentException();
        }
        try {
            contractManager.revokeNewsletter(user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }

    /* ############################## Event ############################## */
    public void upload(Event event, User user) throws WsException {
        ensureConnected();
        // Only the user is checked; event is forwarded to eventManager as given.
        if (user == null) {
            throw new IllegalArgumentException();
        }
        try {
            eventManager.postEvent(event, user);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
    }


    /* ############################## Others ############################## */

    public List<UpgradoTrainer> getUpgradoTrainers(String language, User loggedUser) throws WsException {
        ensureConnected();
        if (loggedUser == null) {
            throw new IllegalArgumentException();
        }
        // The empty list is replaced by whatever settingsManager returns, null included.
        List<UpgradoTrainer> result = new ArrayList<>();
        try {
            result = settingsManager.getTrainers(language, loggedUser);
        } catch (WsException e) {
            sendBroadcastUnauthorized(e);
        }
        return result;
    }


    /* ############################# Inner classes ############################# */


    public static class CouponActivated {
        /**
         * Three coupon kinds coded 0, 1 and 2. setType stores any int without checking it against
         * them.
         */
        public static final int COUPON_TYPE_SUBSCRIPTION = 0;
        public static final int COUPON_TYPE_VIDEO        = 1;
        public static final int COUPON_TYPE_ITEM         = 2;
        /**
         * Coupon code as reported back after activation.
         */
        private String code;
        private int type;
        /**
         * Meaningful together with the subscription coupon type; for other types it may be left
         * null.
         */
        private Date termDate;
        private String itemName;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public Date getTermDate() {
            return termDate;
        }

        public void setTermDate(Date termDate) {
            this.termDate = termDate;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }
    }


    /**
     * Immutable holder returned by the map calls, pairing a map with its points, waypoints and
     * owner id. The lists are stored as given, so changing them through a getter changes this
     * holder.
     */
    public static class CourseMapWithPoints {

        private final CourseMap map;
        private final List<CourseMap.Point> points;
        private final List<CourseMap.Waypoint> waypoints;
        /**
         * Web-service id of the user the map belongs to.
         */
        private final long userWsId;


        /**
         * Package-private, so only code in this package can build one; callers elsewhere only
         * receive them.
         */
        CourseMapWithPoints(CourseMap map, List<CourseMap.Point> points,
                            List<CourseMap.Waypoint> waypoints, long userWsId) {
            this.map = map;
            this.points = points;
            this.waypoints = waypoints;
            this.userWsId = userWsId;
        }


        public CourseMap getMap() {
            return map;
        }


        public List<CourseMap.Point> getPoints() {
            return points;
        }


        public List<CourseMap.Waypoint> getWaypoints() {
            return waypoints;
        }


        public long getUserWsId() {
            return userWsId;
        }
    }


    /**
     * Immutable holder returned by the program calls. The segment list is stored as given and not
     * copied.
     */
    public static class ProgramWithSegments {
        private final Program program;
        private final List<Program.Segment> segments;


        /**
         * Package-private like CourseMapWithPoints, so only this package creates instances.
         */
        ProgramWithSegments(Program program, List<Program.Segment> segments) {
            this.program = program;
            this.segments = segments;
        }


        public Program getProgram() {
            return program;
        }


        public List<Program.Segment> getSegments() {
            return segments;
        }
    }


    /**
     * Holds a history record with one of two sample sets. Which fields are filled depends on the
     * factory used, so callers should check for null before reading a set.
     */
    public static class HistoryRecordWithSamples {

        private HistoryRecord record;
        private List<HistoryRecord.Sample> samples;
        private List<HistoryRecord.HrZone> hrZones;
        private List<HistoryRecord.PowerZone> powerZones;
        private List<PedalingPackageData> pedalingSamples;


        /**
         * Fills samples and both zone lists and leaves pedalingSamples null.
         */
        public static HistoryRecordWithSamples createNormal(HistoryRecord record,
                                                            List<HistoryRecord.Sample> samples,
                                                            List<HistoryRecord.HrZone> hrZones,
                                                            List<HistoryRecord.PowerZone> powerZones) {
            HistoryRecordWithSamples rv = new HistoryRecordWithSamples();
            rv.record = record;
            rv.samples = samples;
            rv.hrZones = hrZones;
            rv.powerZones = powerZones;
            return rv;
        }


        /**
         * Fills only the record and pedalingSamples; samples, hrZones and powerZones stay null.
         */
        public static HistoryRecordWithSamples createPedaling(HistoryRecord record,
                                                              List<PedalingPackageData> samples) {
            HistoryRecordWithSamples rv = new HistoryRecordWithSamples();
            rv.record = record;
            rv.pedalingSamples = samples;
            return rv;
        }


        public HistoryRecord getHistoryRecord() {
            return record;
        }


        public List<HistoryRecord.HrZone> getHrZones() {
            return hrZones;
        }


        public List<HistoryRecord.PowerZone> getPowerZones() {
            return powerZones;
        }


        public List<PedalingPackageData> getPedalingSamples() {
            return pedalingSamples;
        }


        public List<HistoryRecord.Sample> getSamples() {
            return samples;
        }
    }


    /**
     * Input for enableTeachers pairing an all-teachers flag with explicit teacher ids; the two are
     * set independently and nothing here keeps them consistent.
     */
    public static class EnabledTeachers {

        /**
         * False until setAllTeachersEnabled is called.
         */
        private boolean allTeachersEnabled;
        /**
         * Null until set; the list is stored as given, not copied.
         */
        private List<Integer> enabledTeacherIds;

        public List<Integer> getEnabledTeacherIds() {
            return enabledTeacherIds;
        }

        public void setEnabledTeacherIds(List<Integer> enabledTeacherIds) {
            this.enabledTeacherIds = enabledTeacherIds;
        }

        public boolean isAllTeachersEnabled() {
            return allTeachersEnabled;
        }

        public void setAllTeachersEnabled(boolean allTeachersEnabled) {
            this.allTeachersEnabled = allTeachersEnabled;
        }
    }
}
