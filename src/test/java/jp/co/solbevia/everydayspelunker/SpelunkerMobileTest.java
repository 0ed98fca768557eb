/*
 * Robolectric tests that launch the app's launcher activity and drive the static entry points of
 * SpelunkerMobile: alert results, URL launch and exit, Play Games scores and achievements before
 * and after sign-in, in-app purchase and restore through the stub IabHelper, and the busy
 * indicator. Each test begins with launch(), which keeps the activity controller in m_controller.
 * Work the app posts to the main looper takes effect only when idle() runs that looper, so most
 * checks follow an idle() call. Purchase answers go back through receiveResult, using intents
 * built by purchaseAnswer.
 */
package jp.co.solbevia.everydayspelunker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SpelunkerMobileTest {

    /**
     * Set by launch(); the late-answer test uses it to pause, stop and destroy the activity.
     */
    private ActivityController<? extends Activity> m_controller;

    /** Starts the app as the launcher does, and lets the main looper run. */
    private SpelunkerMobile launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The main activity class comes from the manifest's launcher entry, so the test starts
        // whatever activity the launcher would start.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and the visible state.
        m_controller = Robolectric.buildActivity(main, launch).setup();
        // Work posted during startup, such as the stub's setup and inventory query, has run once
        // this returns, so tests see the settled start state.
        idle();
        return SpelunkerMobile.getInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * This builds an answer in billing v3's form: response code 0 and purchase JSON whose
     * productId the stub IabHelper records as owned.
     */
    private static Intent purchaseAnswer(String sku) {
        return new Intent()
            .putExtra("RESPONSE_CODE", 0)
            .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + sku + "\",\"developerPayload\":\"p\"}");
    }

    @Test
    public void start() throws Exception {
        SpelunkerMobile app = launch();
        assertTrue(m_controller.get() == app);
        // Restore state 1 with no add-on reported, because the stub inventory starts empty.
        assertEquals(1, SpelunkerMobile.getRestoreStateStore());
        for (int i = 0; i < 3; i++) {
            assertFalse(SpelunkerMobile.isRestoreAddonIdStore(i));
        }
    }

    @Test
    public void alert() throws Exception {
        launch();
        SpelunkerMobile.openAlert("Title", "Message", "Cancel", "OK");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        // The result is -1 while no button has been pressed.
        assertEquals(-1, SpelunkerMobile.getAlertResult());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, SpelunkerMobile.getAlertResult());
        // Reading the result a second time gives -1 again, so each answer is read only once.
        assertEquals(-1, SpelunkerMobile.getAlertResult());

        SpelunkerMobile.openAlert("Title", "Message", "Cancel", "OK");
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, SpelunkerMobile.getAlertResult());
    }

    @Test
    public void launchUrlAndExit() throws Exception {
        SpelunkerMobile app = launch();
        SpelunkerMobile.launchUrl("https://example.com/spelunker");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/spelunker"), started.getData());

        SpelunkerMobile.exitApp();
        assertTrue(app.isFinishing());
    }

    @Test
    public void playGames() throws Exception {
        SpelunkerMobile app = launch();
        SpelunkerMobile.regScoreBoardGGS(1, 500);
        SpelunkerMobile.regAchievementGGS(3, 100);
        // Before sign-in, nothing reaches the GamesClient log, so these calls are not sent.
        assertTrue(ShadowLog.getLogsForTag("GamesClient").isEmpty());

        SpelunkerMobile.openScoreBoardGGS(1);
        idle();
        // The first open starts no activity, but the player ends up signed in, because the stub's
        // user-initiated sign-in succeeds at once.
        assertNull(shadowOf(app).getNextStartedActivityForResult());
        assertTrue(app.isSignedIn());

        SpelunkerMobile.regScoreBoardGGS(1, 500);
        SpelunkerMobile.regAchievementGGS(3, 100);
        // After sign-in, leaderboard 1 and achievement 3 reach the games client under these ids.
        assertEquals("submitScore CgkI_Zu90JMCEAIQGQ 500", ShadowLog.getLogsForTag("GamesClient").get(0).msg);
        assertEquals("unlockAchievement CgkI_Zu90JMCEAIQBA", ShadowLog.getLogsForTag("GamesClient").get(1).msg);

        SpelunkerMobile.openScoreBoardGGS(1);
        idle();
        ShadowActivity.IntentForResult board = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(app.getGamesClient().getAllLeaderboardsIntent().getAction(), board.intent.getAction());
        // Both the leaderboard screen and the achievements screen use request code 5001.
        assertEquals(5001, board.requestCode);
        SpelunkerMobile.openAchievementGGS();
        idle();
        ShadowActivity.IntentForResult achievements = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(app.getGamesClient().getAchievementsIntent().getAction(), achievements.intent.getAction());
        assertEquals(5001, achievements.requestCode);
    }

    @Test
    public void purchase() throws Exception {
        SpelunkerMobile app = launch();
        SpelunkerMobile.startPurchaseStore(0);
        // While the purchase screen is open, the state reads 0. A cancelled answer turns it to -1.
        assertEquals(0, SpelunkerMobile.getPurchaseStateStore());
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        assertEquals("ep02unlock", screen.intent.getStringExtra("sku"));
        assertEquals(SpelunkerMobile.RC_REQUEST, screen.requestCode);
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals(-1, SpelunkerMobile.getPurchaseStateStore());

        SpelunkerMobile.startPurchaseStore(0);
        screen = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_OK, purchaseAnswer("ep02unlock"));
        assertEquals(1, SpelunkerMobile.getPurchaseStateStore());

        SpelunkerMobile.startPurchaseStore(0);
        // Buying an owned add-on gives state 1 at once and opens no screen, because the stub
        // answers "already owned" without starting an activity.
        assertEquals(1, SpelunkerMobile.getPurchaseStateStore());
        assertNull(shadowOf(app).getNextStartedActivityForResult());

        SpelunkerMobile.startPurchaseStore(1);
        screen = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_OK, purchaseAnswer("ep04unlock"));
        // The answer names a product other than the one add-on 1 requested, so the test expects
        // failure (-1). The restore test answers ep03unlock for add-on 1.
        assertEquals(-1, SpelunkerMobile.getPurchaseStateStore());
    }

    @Test
    public void lateAnswerAfterShutdownIsPassedOver() throws Exception {
        SpelunkerMobile app = launch();
        SpelunkerMobile.startPurchaseStore(0);
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        m_controller.pause().stop().destroy();
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_OK, purchaseAnswer("ep02unlock"));
        // An answer that arrives after the activity is destroyed leaves the state at 0, the
        // in-progress value.
        assertEquals(0, SpelunkerMobile.getPurchaseStateStore());
    }

    @Test
    public void restoreFindsWhatWasBought() throws Exception {
        SpelunkerMobile app = launch();
        SpelunkerMobile.startPurchaseStore(1);
        ShadowActivity.IntentForResult screen = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(screen.intent, Activity.RESULT_OK, purchaseAnswer("ep03unlock"));

        SpelunkerMobile.startRestoreStore();
        // Restore reads 0 until the stub's posted inventory query runs on idle(). It then reads 1,
        // with only add-on 1 owned.
        assertEquals(0, SpelunkerMobile.getRestoreStateStore());
        idle();
        assertEquals(1, SpelunkerMobile.getRestoreStateStore());
        assertFalse(SpelunkerMobile.isRestoreAddonIdStore(0));
        assertTrue(SpelunkerMobile.isRestoreAddonIdStore(1));
        assertFalse(SpelunkerMobile.isRestoreAddonIdStore(2));
    }

    @Test
    public void busyIndicatorShowsAndHides() throws Exception {
        launch();
        // The indicator is prepared with startupIndicator before startIndicator shows it.
        SpelunkerMobile.startupIndicator();
        SpelunkerMobile.startIndicator();
        idle();
        Dialog indicator = ShadowDialog.getLatestDialog();
        assertTrue(indicator instanceof ProgressDialog);
        assertTrue(indicator.isShowing());
        SpelunkerMobile.stopIndicator();
        idle();
        assertFalse(indicator.isShowing());
    }
}
