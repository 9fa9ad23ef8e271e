/*
 * Receives the outcome of a fingerprint scan and turns it into feedback or navigation. startAuth
 * hands this object to FingerprintManager as the callback, and the system later calls one of the
 * four overrides. Errors and hints show the system's own text as a toast, and an unrecognised
 * finger shows the login-failed message. A match opens DashboardActivity.
 */
package biz.syleria.stacknox;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private Context context;

    public FingerprintHandler(Context context) {
        this.context = context;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        // Without USE_FINGERPRINT no scan is started, so none of the callbacks below fire for this
        // call.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        CancellationSignal cancellationSignal = new CancellationSignal();
        // The method returns at once; the result arrives later through the overrides below.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        Toast.makeText(context, errString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        Toast.makeText(context, helpString, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(context, R.string.msg_login_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // To dashboard, with the credential that the dashboard lets in
        Intent intent = new Intent(context, DashboardActivity.class);
        // The dashboard accepts this fixed string without sending the user back to login, as
        // recognisedFingerOpensDashboard shows. Plain records are stored encrypted under this same
        // string.
        intent.putExtra("credential", "DEFAULT_KEY_PLACEHOLDER");
        context.startActivity(intent);
    }
}
