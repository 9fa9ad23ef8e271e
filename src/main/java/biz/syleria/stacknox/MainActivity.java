/*
 * Drives the app's entry screen: it either lets the user set a first password or checks a typed
 * one, then opens the dashboard. onResume opens the profile database and reads the row tagged
 * "credential" to choose which controls show. login and setup read or write that same row while
 * the activity is resumed, and onPause closes the database again. On Android M and later, onCreate
 * checks fingerprint hardware, permission, enrolment and a secure lock screen in turn, writes the
 * first failing reason into the instruction text, and starts fingerprint authentication only when
 * all of them pass. Three link handlers open fixed web addresses through a view intent.
 */
package biz.syleria.stacknox;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import biz.syleria.stacknox.database.Profile;
import biz.syleria.stacknox.database.ProfileHandler;

import javax.crypto.Cipher;

public class MainActivity extends Activity {

    private Button btnLogin;
    private Button btnSetup;
    private TextView txtOr, txtInstruct;
    private EditText txtPassword, txtPassword2;
    /**
     * Usable only between open() in onResume and close() in onPause; login and setup both depend
     * on it being open.
     */
    private ProfileHandler database;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;
    private ImageView imgFinger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initiate components
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnSetup = (Button) findViewById(R.id.btnSetup);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        txtPassword2 = (EditText) findViewById(R.id.txtPassword2);
        txtOr = (TextView) findViewById(R.id.txtOr);
        txtInstruct = (TextView) findViewById(R.id.txtInstruct);
        imgFinger = (ImageView) findViewById(R.id.imgFinger);
        database = new ProfileHandler(this);

        // FingerprintManager exists only from API 23, so older devices skip all fingerprint setup
        // and keep the layout's instruction text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            // The checks run from hardware down to the lock screen, so the message shown is the
            // first unmet requirement; for example, a device with a sensor but no enrolled fingers
            // gets the configure message, not the lock screen one.
            if (!fingerprintManager.isHardwareDetected()) {
                // No fingerprint scanner
                txtInstruct.setText(R.string.finger_auth_no_support);
            } else if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                txtInstruct.setText(R.string.finger_auth_permission);
            } else if (!fingerprintManager.hasEnrolledFingerprints()) {
                // No fingerprint is registered
                txtInstruct.setText(R.string.finger_auth_configure);
            } else if (!keyguardManager.isKeyguardSecure()) {
                // Device not secured by a lock screen
                txtInstruct.setText(R.string.finger_auth_lockscreen);
            } else {
                cryptoObject = new FingerprintManager.CryptoObject(cipher);

                // Authentication results are handled by FingerprintHandler, which receives this
                // activity as its context.
                FingerprintHandler helper = new FingerprintHandler(this);
                helper.startAuth(fingerprintManager, cryptoObject);
            }
        }
    }

    /**
     * Bound from the layout as a click handler. It compares Utility.encrypt of the typed text,
     * with that same text as both arguments, against the stored credential value; a match shows
     * the success toast and passes the typed password on to the dashboard.
     */
    public void login(View v) {
        String passwordText = txtPassword.getText().toString();

        // An empty field gets the no-password message and no database lookup.
        if (passwordText != null && !passwordText.equals("")) {
            // Admin password profile data
            Profile passwordProfile = database.getRecordByTag("credential");

            // Login success
            if (Utility.encrypt(passwordText, passwordText).equals(passwordProfile.getValue())) {
                Toast.makeText(this, R.string.msg_login_success, Toast.LENGTH_SHORT).show();

                // To dashboard
                toDashboard(passwordText);
            } else
                // Login failed
                Toast.makeText(this, R.string.msg_login_failed, Toast.LENGTH_SHORT).show();
        } else
            Toast.makeText(this, R.string.msg_no_password, Toast.LENGTH_SHORT).show();
    }

    /**
     * Reached only on first run, when onResume shows the second field. Both fields must match
     * before the encrypted form is saved under the "credential" tag, the same tag that login and
     * onResume read.
     */
    public void setup(View v) {
        String passwordText = txtPassword.getText().toString();

        // Password provided?
        if (passwordText != null && !passwordText.equals("")) {
            // Password confirmed
            String password2Text = txtPassword2.getText().toString();
            // For example, "abc" and "abd" show the mismatch toast, and nothing is stored.
            if (passwordText.equals(password2Text)) {
                // Save credential
                database.createRecord("credential", Utility.encrypt(passwordText, passwordText));

                // To dashboard
                toDashboard(passwordText);
            } else {
                Toast.makeText(this, R.string.msg_password_mismatch, Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(this, R.string.msg_no_password, Toast.LENGTH_SHORT).show();
    }

    public void fbVisit(View v) {
        String facebookUrl = "https://www.facebook.com/sampleorg";

        internetVisit(facebookUrl);
    }

    public void gpVisit(View v) {
        String googlePlusUrl = "https://plus.google.com/u/0/+SampleOrg/posts";

        internetVisit(googlePlusUrl);
    }

    public void siteVisit(View v) {
        String siteUrl = "http://www.sampleorg.example";

        internetVisit(siteUrl);
    }

    /**
     * Hands the address to an app that handles ACTION_VIEW for that URI.
     */
    private void internetVisit(String link) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        startActivity(viewIntent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This must run before the lookup below and before any click handler, since ProfileHandler
        // queries through the database opened here.
        database.open();

        // Get admin credential record
        Profile credential = database.getRecordByTag("credential");

        // Check if credential has been setup?
        if (Utility.isCredentialExist(credential)) {
            // Credential exist. Display login only
            btnLogin.setVisibility(View.VISIBLE);
            txtPassword.setVisibility(View.VISIBLE);
            btnSetup.setVisibility(View.GONE);
            txtPassword2.setVisibility(View.GONE);
            // The fingerprint prompt and its "or" label are shown only where onCreate could have
            // set up the sensor.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                txtInstruct.setVisibility(View.VISIBLE);
                txtOr.setVisibility(View.VISIBLE);
                imgFinger.setVisibility(View.VISIBLE);
            }
        } else {
            // Credential does not exist. Display setup only
            btnLogin.setVisibility(View.GONE);
            txtPassword.setVisibility(View.VISIBLE);
            btnSetup.setVisibility(View.VISIBLE);
            txtPassword2.setVisibility(View.VISIBLE);
            txtInstruct.setVisibility(View.GONE);
            txtOr.setVisibility(View.GONE);
            imgFinger.setVisibility(View.GONE);
        }

        // Empty textbox
        txtPassword.setText("");
        txtPassword2.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with open() in onResume.
        database.close();
    }

    /**
     * Passes the plain typed password, not its encrypted form, in the "credential" extra for
     * DashboardActivity.
     */
    private void toDashboard(String credential) {
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra("credential", credential);
        startActivity(intent);
    }
}
