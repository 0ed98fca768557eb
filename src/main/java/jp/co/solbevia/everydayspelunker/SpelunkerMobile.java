/*
 * Connects a native game library to Android. A static initializer loads the library. The running
 * activity stores itself in a static field, so every static method works through that instance and
 * posts UI work with runOnUiThread. Alerts, purchases and restores finish asynchronously and leave
 * a result code in a field for the caller to poll: -1 for failed or no answer, 0 for pending, 1
 * for done. Every static method dereferences the stored instance, so onCreate must have run first.
 * onCreate also starts store setup, which queries the inventory once on its own.
 */
package jp.co.solbevia.everydayspelunker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.google.example.games.basegameutils.BaseGameActivity;

public class SpelunkerMobile extends BaseGameActivity {
    
    static {
        // JNI libraries
        try {
            // On Android the name "game" loads libgame.so. A load failure is only logged, so the
            // class still initializes.
            System.loadLibrary("game");
        } catch (UnsatisfiedLinkError e) {
            Log.e("JNI", "WARNING: Could not load libgame.so");
        }
    }
    
    /**
     * While false, Log prints nothing and the billing helper's debug logging stays off.
     */
    private static boolean					s_isDebugMode = false;
    
    /**
     * Set in onCreate. It is null until then, so any static method called earlier would throw a
     * NullPointerException.
     */
    static SpelunkerMobile					s_spelunkerMobileStatic = null;
    
    /**
     * -1 means no answer yet, 0 means the cancel button was pressed and 1 means the OK button was
     * pressed.
     */
    static int s_alertResult = -1;
    /**
     * The alert texts are held in static fields so the Runnable posted to the UI thread can read
     * them after openAlert returns.
     */
    static String s_alertTitle;
    static String s_alertMessage;
    static String s_alertCancel;
    static String s_alertOk;
    /**
     * Created by startupIndicator. startIndicator and stopIndicator use it without a null check,
     * so startupIndicator must be called first.
     */
    static ProgressDialog s_indicator;
    
    
    /*** GAME SERVICES ***/
    final static int RC_REQUEST = 10001;
    
    /**
     * Indexed by scoreBoardId in regScoreBoardGGS, so valid ids are 0 to 3.
     */
    private final static String[] s_boardIdTable = {
        "CgkI_Zu90JMCEAIQGA",
        "CgkI_Zu90JMCEAIQGQ",
        "CgkI_Zu90JMCEAIQGg",
        "CgkI_Zu90JMCEAIQGw",
    };
    
    /**
     * Indexed by achiveId in regAchievementGGS. It has 27 entries, so valid ids are 0 to 26.
     */
    private final static String[] s_achievIdTable = {
        "CgkI_Zu90JMCEAIQAQ",
        "CgkI_Zu90JMCEAIQAg",
        "CgkI_Zu90JMCEAIQAw",
        "CgkI_Zu90JMCEAIQBA",
        "CgkI_Zu90JMCEAIQBQ",
        "CgkI_Zu90JMCEAIQBg",
        "CgkI_Zu90JMCEAIQBw",
        "CgkI_Zu90JMCEAIQCA",
        "CgkI_Zu90JMCEAIQCQ",
        "CgkI_Zu90JMCEAIQCg",
        "CgkI_Zu90JMCEAIQCw",
        "CgkI_Zu90JMCEAIQDA",
        "CgkI_Zu90JMCEAIQDQ",
        "CgkI_Zu90JMCEAIQDg",
        "CgkI_Zu90JMCEAIQDw",
        "CgkI_Zu90JMCEAIQEA",
        "CgkI_Zu90JMCEAIQEQ",
        "CgkI_Zu90JMCEAIQEg",
        "CgkI_Zu90JMCEAIQEw",
        "CgkI_Zu90JMCEAIQFA",
        "CgkI_Zu90JMCEAIQFQ",
        "CgkI_Zu90JMCEAIQFg",
        "CgkI_Zu90JMCEAIQFw",
        "CgkI_Zu90JMCEAIQHA",
        "CgkI_Zu90JMCEAIQHQ",
        "CgkI_Zu90JMCEAIQHg",
        "CgkI_Zu90JMCEAIQHw",
    };
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        Log("onCreate");
        
        super.onCreate(savedInstanceState);
        
        // Stored after super.onCreate, so the base class is set up before static callers can reach
        // this instance.
        s_spelunkerMobileStatic = this;

        PackageManager pkgMng = getPackageManager();
        try {
            pkgMng.getApplicationInfo( getApplicationContext().getPackageName(), 0 );
        
        } catch (PackageManager.NameNotFoundException e) {
        }
        
        // Paired with shutdownStore in onDestroy, so each activity instance owns one billing
        // helper.
        startupStore();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // shutdownStore nulls m_Helper. Billing listeners that fire later see the null and record
        // -1.
        shutdownStore();
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // After shutdownStore the helper is gone. The result is then dropped without reaching
        // super.
        if ( m_Helper == null ) return;
        
        // Pass on the activity result to the helper for handling
        if (!m_Helper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            // The helper consumes results carrying the purchase flow's request code RC_REQUEST,
            // which routes them to m_PurchaseFinishedListener.
            Log("onActivityResult handled by IABUtil.");
        }
    }
    
    
    
    /**
     * Both sign-in callbacks are empty. Callers check isSignedIn when they need the state.
     */
    @Override
    public void onSignInFailed() {
    }
    
    @Override
    public void onSignInSucceeded() {
    }
    
    

    public static SpelunkerMobile getInstance() {
        return s_spelunkerMobileStatic;
    }
    
    public static void Log(String msg) {
        if ( s_isDebugMode == false ) return;
        
        Log.d("SPE LOG", msg);
    }
    
    public static void exitApp() {
        // Finishing the activity leads to onDestroy, which disposes the store helper.
        s_spelunkerMobileStatic.finish();
    }
    
    public static void launchUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        s_spelunkerMobileStatic.startActivity(i);
    }
    
    
    /**
     * Returns at once. The caller polls getAlertResult until it stops returning -1.
     */
    public static void openAlert(String title, String message, String cancel, String ok) {
        Log("openAlert()" + title + message + cancel + ok);
        
        
        s_alertTitle = title;
        s_alertMessage = message;
        s_alertCancel = cancel;
        s_alertOk = ok;
        // Reset before the dialog is posted, so an answer left over from an earlier alert is not
        // read as this one's.
        s_alertResult = -1;

        s_spelunkerMobileStatic.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setCancelable(false) stops the back key and outside taps from closing the
                // dialog. Only one of the two buttons can end it, so a result of 0 or 1 always
                // comes.
                AlertDialog dialog = new AlertDialog.Builder(s_spelunkerMobileStatic)
                .setTitle(s_alertTitle)
                .setMessage(s_alertMessage)
                .setPositiveButton(s_alertOk, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog,int which) {
                        s_alertResult = 1;
                    }
                })
                .setNegativeButton(s_alertCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        s_alertResult = 0;
                    }
                })
                .setCancelable(false)
                .create();
                dialog.show();
            }
        });
    }
    
    /**
     * Reads the answer and clears it. After OK, the first call returns 1 and the next returns -1,
     * so each answer is seen once.
     */
    public static int getAlertResult() {
        int ret = s_alertResult;
        s_alertResult = -1;
        return ret;
    }


    /**
     * Creation is posted to the UI thread. runOnUiThread runs posted work in order, so a later
     * startIndicator or stopIndicator call finds the dialog already built.
     */
    public static void startupIndicator() {
        s_spelunkerMobileStatic.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_indicator = new ProgressDialog(s_spelunkerMobileStatic);
                s_indicator.setCancelable(false);
            }
        });
    }
    
    public static void startIndicator() {
        Log("startIndicator()");
        s_spelunkerMobileStatic.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_indicator.show();
            }
        });
    }
    
    public static void stopIndicator() {
        Log("stopIndicator()");
        s_spelunkerMobileStatic.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                s_indicator.dismiss();
            }
        });
    }
    
    
    
    /*** GAME SERVICES ***/
    
    
    public static void gameServicesSignInGSS() {
        s_spelunkerMobileStatic.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The base class's sign-in result arrives at onSignInSucceeded or onSignInFailed.
                s_spelunkerMobileStatic.beginUserInitiatedSignIn();
            }
        });
    }
    
    public static void regScoreBoardGGS(int scoreBoardId, int score) {
        // Without sign-in the score is silently skipped, and no sign-in is started, unlike
        // openScoreBoardGGS.
        if ( s_spelunkerMobileStatic.isSignedIn() ) {
            s_spelunkerMobileStatic.getGamesClient().submitScore(s_boardIdTable[scoreBoardId], score);
        }
    }
    
    public static void openScoreBoardGGS(int scoreBoardId) {
        // When not signed in, this starts sign-in instead of showing the screen. The caller has to
        // ask again once sign-in succeeds.
        if ( s_spelunkerMobileStatic.isSignedIn() == false ) {
            gameServicesSignInGSS();
        } else {
            s_spelunkerMobileStatic.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s_spelunkerMobileStatic.startActivityForResult(s_spelunkerMobileStatic.getGamesClient().getAllLeaderboardsIntent(), 5001);
                }
            });
        }
    }
    
    public static void regAchievementGGS(int achiveId, int percentage) {
        if ( s_spelunkerMobileStatic.isSignedIn() ) {
            Log("regAchievementGGS(): achiveId: " + achiveId + " percentage: " + percentage);
            // The achievement is unlocked outright. The table entry is chosen by achiveId.
            s_spelunkerMobileStatic.getGamesClient().unlockAchievement(s_achievIdTable[achiveId]);
        }
    }

    public static void openAchievementGGS() {
        if ( s_spelunkerMobileStatic.isSignedIn() == false ) {
            gameServicesSignInGSS();
        } else {
            s_spelunkerMobileStatic.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    s_spelunkerMobileStatic.startActivityForResult(s_spelunkerMobileStatic.getGamesClient().getAchievementsIntent(), 5001);
                }
            });
        }
    }
    
    
    // STORE
    
    
    // The helper object
    private IabHelper m_Helper;
    
    /**
     * Must equal the length of s_productIdTable. Both arrays are indexed by addonId, from 0 to 2.
     */
    private final int PRODUCT_ID_MAX = 3;
    private final String[] s_productIdTable = {
        "ep02unlock",
        "ep03unlock",
        "ep04unlock",
    };
    
    /**
     * One restore flag per product, in table order. Only startupStore resets the flags to false.
     */
    private boolean[] m_productIdRestoreResult = new boolean[PRODUCT_ID_MAX];
    /**
     * The product the purchase callback expects to see, so a purchase of a different product is
     * rejected.
     */
    private String m_buyProductId;
    /**
     * -1 means failed or idle, 0 means a purchase is in flight and 1 means bought or already
     * owned.
     */
    private int m_storeResult;
    /**
     * -1 means failed or not run, 0 means a query is in flight and 1 means the flags are filled.
     */
    private int m_restoreResult;
    
    
    /**
     * Resets all store state, creates the helper and starts its async setup. On success the
     * inventory is queried at once, so the restore flags fill in at startup without any caller
     * asking.
     */
    private void startupStore() {
        m_buyProductId = "";
        m_storeResult = -1;
        m_restoreResult = -1;
        for ( int i = 0; i < PRODUCT_ID_MAX; i++ ) {
            m_productIdRestoreResult[i] = false;
        }
        
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh37BUA6d1q7CbUuDtFmz82CDqFJGqdbmjIMfrDaRGD9snJk4Y9PpQn7wQY+uJ2yPHzwptcfcev55wVoyUDHt+9Fp4UUffOtYehS2NnwslXzqmmNneG3GMAwxU3lauruJJchnycUhWScsQvyAlM0pNlz/15pbSS3/By7p7djga8fYZDYozYbs2Qn/6IYawaFGWZEtDMxXej9InO4+UnHpxufUuj+w6kD+/djDvI9A3MW+sLBzP56LnABAdEmf5cXNyhGmY+9iqbnQj/SM08d2U9Jb5IbciDvwRsI7PE2/cj1jOTGYOWo3J0h2aS9eQqsQsFOr67b+8KKW0K+Ci4U5qwIDAQAB";
        Log("Creating IAB helper.");
        m_Helper = new IabHelper(this, base64EncodedPublicKey);
        
        //Enables or disables debug logging through LogCat.
        m_Helper.enableDebugLogging(s_isDebugMode);
        
        Log("Starting setup.");
        m_Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                Log("Setup finished.");
                // A setup failure returns here, leaving m_restoreResult at -1 from the reset
                // above.
                if ( !result.isSuccess() ) {
                    // Oh noes, there was a problem.
                    Log("**** TrivialDrive Error: " + result);
                    return;
                }
                
                // Have we been disposed of in the meantime? If so, quit.
                
                if ( m_Helper == null ) return;
                
                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log("Setup successful. Querying inventory.");
                // Uses the same listener as queryInventoryAsync, so a startup restore and a
                // requested restore update the same fields.
                m_Helper.queryInventoryAsync(m_GotInventoryListener);
            }
        });
    }
    
    private void shutdownStore() {
        Log("shutdownStore()");
        if ( m_Helper != null ) {
            // Dispose runs first. Setting the field to null afterwards is what the listeners and
            // onActivityResult check.
            m_Helper.dispose();
            m_Helper = null;
        }
    }

    public void launchPurchase(int addonId) {
        // addonId indexes s_productIdTable, so it must be 0, 1 or 2.
        String productId = s_productIdTable[addonId];
        String payload = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";
        Log("launchPurchase(): " + productId);
        
        m_buyProductId = productId;
        // Marked pending before the flow starts, so a poller sees 0 until the listener writes 1 or
        // -1.
        m_storeResult = 0;
        m_Helper.launchPurchaseFlow(this, m_buyProductId, RC_REQUEST, m_PurchaseFinishedListener, payload);
    }
    
    public int getPurchaseResult() {
        return m_storeResult;
    }
    
    //listener on completion of a purchase.
    IabHelper.OnIabPurchaseFinishedListener m_PurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() { 
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) { 
            Log("Purchase finished: " + result + ", purchase: " + purchase);
            // The helper was disposed during the flow, so the purchase is counted as failed.
            if ( m_Helper == null ) {
                m_storeResult = -1;
            } else {
                Log("result: " + result.getResponse());
            
                int resultCode = result.getResponse();
                // Checked first, so this response yields 1 whatever isFailure reports for it.
                if ( resultCode == m_Helper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED ) {
                    //既に購入済み
                    m_storeResult = 1;
                } else if ( result.isFailure() ) {
                    Log("Error purchasing: " + result);
                    m_storeResult = -1;
                } else if ( !verifyDeveloperPayload(purchase) ) {
                    Log("Error purchasing. Authenticity verification failed.");
                    m_storeResult = -1;
                } else if ( purchase.getSku().equals(m_buyProductId) ) {
                    Log("Purchase successful.: " + m_buyProductId);
                    
                    // 購入成功。
                    m_storeResult = 1;
                } else {
                    m_storeResult = -1;
                }
            }
        }
    };
    
    //Callback for when a query inventory finishes.
    IabHelper.QueryInventoryFinishedListener m_GotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log("Query inventory finished.");
            // A disposed helper counts as a failed restore.
            if ( m_Helper == null ) {
                m_restoreResult = -1;
                return;
            }
            
            // is it a failure?
            if ( result.isFailure() ) {
                Log("Failed to query inventory: " + result);
                m_restoreResult = -1;
                return;
            }
            
            Log("Query inventory was successful.");
            // The flags are only ever set true, so a product found in an earlier query stays
            // flagged after later queries.
            for ( int i = 0; i < PRODUCT_ID_MAX; i++ ) {
                if ( inventory.hasPurchase(s_productIdTable[i]) ) {
                    m_productIdRestoreResult[i] = true;
                }
                
                Log("m_productIdRestoreResult[" + i + "]: " + m_productIdRestoreResult[i]);
            }
            
            // Set only after the loop, so a poller that sees 1 reads a complete set of flags.
            m_restoreResult = 1;
        }
    };
    
    public void queryInventoryAsync() {
        m_Helper.queryInventoryAsync(m_GotInventoryListener);
        // Marks the restore as pending once the query has been started.
        m_restoreResult = 0;
    }
    /**
     * addonId must be 0 to 2. The value is meaningful once getRestoreStateStore has returned 1.
     */
    public boolean isRestoreProductId(int addonId) {
        return m_productIdRestoreResult[addonId];
    }
    
    
    /* App-specific code */
    private boolean verifyDeveloperPayload(Purchase p) { 
        // The payload attached at launchPurchase comes back on the purchase and is logged here.
        String payload = p.getDeveloperPayload();
        Log("verifyDeveloperPayload(): " + payload);
        
        /* TO DO: implement 
        * verification of purchase here!
        */

        return true;
    }

    
    
    /**
     * Returns true on every call, without checking the device or the helper.
     */
    public static boolean isMakePaymentsStore() {
        Log("isMakePaymentsStore()");
        return true;
    }
    

    
    /**
     * The purchase finishes asynchronously. Poll getPurchaseStateStore until it stops returning 0.
     */
    public static void startPurchaseStore(int addonId) {
        Log("startPurchaseStore() addonId:" + addonId);
        s_spelunkerMobileStatic.launchPurchase(addonId);
    }
    
    public static int getPurchaseStateStore() {
        Log("getPurchaseStateStore" + s_spelunkerMobileStatic.getPurchaseResult());
        return s_spelunkerMobileStatic.getPurchaseResult();
    }

    /**
     * Poll getRestoreStateStore until it returns 1, then read each add-on with
     * isRestoreAddonIdStore.
     */
    public static void startRestoreStore() {
        Log("startRestoreStore()");
        s_spelunkerMobileStatic.queryInventoryAsync();
    }
    
    public static int getRestoreStateStore() {
        return s_spelunkerMobileStatic.m_restoreResult; // 1:成功
    }
    /**
     * Same 0 to 2 range as isRestoreProductId, which it forwards to.
     */
    public static boolean isRestoreAddonIdStore(int addonId) {
        return s_spelunkerMobileStatic.isRestoreProductId(addonId);
    }

}
