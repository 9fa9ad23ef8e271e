/*
 * Tests the login screen under Robolectric and provides the helpers that DashboardActivityTest
 * reuses. start launches the activity through the package's launch intent; type and click act on
 * views by id. setupVault runs the first-run setup and returns the intent that opens the
 * dashboard. fingerprint configures the emulated hardware, permission, enrolment and lock screen
 * before start, so MainActivity chooses its instruction and starts or skips a scan from that
 * state. latestToast and string let assertions compare shown messages with the app's resources.
 */
package biz.syleria.stacknox;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowToast;

import biz.syleria.stacknox.database.ProfileHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the manifest's launcher activity, as the device does. */
    static MainActivity start() {
        Application application = RuntimeEnvironment.getApplication();
        // The intent comes from the package manager, so the activity starts with the same intent a
        // launcher would send.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Sets the master password on first run; gives the intent that opens the dashboard. */
    static Intent setupVault(String password) {
        MainActivity activity = start();
        type(activity, R.id.txtPassword, password);
        // Both fields get the same password, so setup succeeds and starts the dashboard.
        type(activity, R.id.txtPassword2, password);
        click(activity, R.id.btnSetup);
        // This intent carries the password as its credential extra, which the dashboard checks.
        return shadowOf(activity).getNextStartedActivity();
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void startsOnSetupThenOpensDashboard() {
        MainActivity activity = start();
        // With no vault yet, the setup fields are shown and login is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnSetup).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtPassword2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnLogin).getVisibility());

        click(activity, R.id.btnSetup);
        // Empty fields give the no-password message.
        assertEquals(string(R.string.msg_no_password), latestToast());
        type(activity, R.id.txtPassword, "secret");
        type(activity, R.id.txtPassword2, "other");
        click(activity, R.id.btnSetup);
        assertEquals(string(R.string.msg_password_mismatch), latestToast());
        // A refused setup starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, R.id.txtPassword2, "secret");
        click(activity, R.id.btnSetup);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), intent.getComponent().getClassName());
        // The dashboard receives the typed password itself as its credential.
        assertEquals("secret", intent.getStringExtra("credential"));

        ProfileHandler profiles = new ProfileHandler(activity);
        profiles.open();
        // The vault keeps the password encrypted with itself under the tag credential rather than
        // as plain text.
        assertEquals(Utility.encrypt("secret", "secret"), profiles.getRecordByTag("credential").getValue());
        profiles.close();

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        Menu menu = new PopupMenu(dashboard, dashboard.findViewById(R.id.btnCreateRecord)).getMenu();
        dashboard.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());
        assertNotNull(dashboard.getActionBar());
    }

    @Test
    public void logsInWithTheMasterPasswordOnly() {
        setupVault("secret");
        // A vault exists now, so start shows login instead of setup.
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnSetup).getVisibility());

        click(activity, R.id.btnLogin);
        assertEquals(string(R.string.msg_no_password), latestToast());
        type(activity, R.id.txtPassword, "wrong");
        click(activity, R.id.btnLogin);
        assertEquals(string(R.string.msg_login_failed), latestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        type(activity, R.id.txtPassword, "secret");
        click(activity, R.id.btnLogin);
        assertEquals(string(R.string.msg_login_success), latestToast());
        // A successful login passes the typed password on as the credential.
        assertEquals("secret", shadowOf(activity).getNextStartedActivity().getStringExtra("credential"));
    }

    private static ShadowFingerprintManager fingerprint(boolean hardware, boolean permission, boolean enrolled, boolean secure) {
        Application application = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager shadow = Shadow.extract(application.getSystemService(FingerprintManager.class));
        shadow.setIsHardwareDetected(hardware);
        // enrolled switches between one registered fingerprint and none.
        shadow.setDefaultFingerprints(enrolled ? 1 : 0);
        ((ShadowKeyguardManager) Shadow.extract(application.getSystemService(KeyguardManager.class))).setIsKeyguardSecure(secure);
        // Granting or denying each time overrides whatever an earlier call in the same test set.
        if (permission) {
            shadowOf(application).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        } else {
            shadowOf(application).denyPermissions(Manifest.permission.USE_FINGERPRINT);
        }
        return shadow;
    }

    private static String instruction(boolean hardware, boolean permission, boolean enrolled, boolean secure) {
        fingerprint(hardware, permission, enrolled, secure);
        // The settings must be in place before start, because the instruction is chosen when the
        // activity is created.
        return ((TextView) start().findViewById(R.id.txtInstruct)).getText().toString();
    }

    @Test
    public void fingerprintInstructionTellsWhatIsMissing() {
        // Each call breaks one condition, showing that each missing part has its own message.
        assertEquals(string(R.string.finger_auth_no_support), instruction(false, true, true, true));
        assertEquals(string(R.string.finger_auth_permission), instruction(true, false, true, true));
        assertEquals(string(R.string.finger_auth_configure), instruction(true, true, false, true));
        // With a part missing, no fingerprint login was started
        assertThrows(IllegalStateException.class, fingerprint(true, true, false, true)::authenticationSucceeds);
        // With everything in place except a secure lock screen, the lock-screen message shows.
        assertEquals(string(R.string.finger_auth_lockscreen), instruction(true, true, true, false));
    }

    @Test
    public void recognisedFingerOpensDashboard() {
        Intent setup = setupVault("secret");
        // A record is created first, so the dashboard opened by fingerprint has something to list.
        DashboardActivityTest.createRecord(Robolectric.buildActivity(DashboardActivity.class, setup).setup().get(), "mail", "pw", null);

        ShadowFingerprintManager shadow = fingerprint(true, true, true, true);
        MainActivity activity = start();
        // Simulates a recognised finger for the scan MainActivity started, which runs
        // onAuthenticationSucceeded.
        shadow.authenticationSucceeds();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The fingerprint path sends the fixed string, not the password.
        assertEquals("DEFAULT_KEY_PLACEHOLDER", intent.getStringExtra("credential"));

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        // The dashboard accepts the fixed string: it starts no redirect to login and lists the
        // record created under the password.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("mail", DashboardActivityTest.tagView(dashboard, 0).getText().toString());
    }

    @Test
    public void unknownFingerOpensNothing() {
        setupVault("secret");
        ShadowFingerprintManager shadow = fingerprint(true, true, true, true);
        MainActivity activity = start();
        // An unrecognised finger runs onAuthenticationFailed, which shows the failure toast and
        // opens nothing.
        shadow.authenticationFails();
        assertEquals(string(R.string.msg_login_failed), latestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksOpenTheirAddresses() {
        MainActivity activity = start();
        for (int id : new int[]{R.id.btnFacebook, R.id.btnGooglePlus, R.id.btnWebsite}) {
            click(activity, id);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // startsWith("http") accepts both http and https addresses.
            assertTrue(intent.getData().getScheme().startsWith("http"));
        }
    }
}
