/*
 * Drives DashboardActivity under Robolectric the way a user would, through its buttons, text
 * fields, options menu and dialogs, and checks both what is shown and what reached the database.
 * Each test first creates a vault with MainActivityTest.setupVault and opens the dashboard with
 * the intent that setup produced. The view helpers find things by position: one card per record
 * inside the data container, each with a tag row, a value row and a key row. stored() reads the
 * database through its own handler, so assertions see what was persisted rather than what is
 * displayed.
 */
package biz.syleria.stacknox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import biz.syleria.stacknox.database.Data;
import biz.syleria.stacknox.database.DataHandler;

import java.io.File;
import java.util.List;

import static biz.syleria.stacknox.MainActivityTest.click;
import static biz.syleria.stacknox.MainActivityTest.latestToast;
import static biz.syleria.stacknox.MainActivityTest.setupVault;
import static biz.syleria.stacknox.MainActivityTest.string;
import static biz.syleria.stacknox.MainActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    private static DashboardActivity open(String password) {
        // setup() runs the activity through create, start and resume, so records and menu are
        // ready when it returns.
        return Robolectric.buildActivity(DashboardActivity.class, setupVault(password)).setup().get();
    }

    static void createRecord(DashboardActivity activity, String tag, String value, String key) {
        click(activity, R.id.btnCreateRecord);
        type(activity, R.id.txtTag, tag);
        type(activity, R.id.txtValue, value);
        // With a null key the checkbox is left alone and the record is plain; otherwise the
        // checkbox is ticked before the key is typed.
        if (key != null) {
            click(activity, R.id.checkBoxKey);
            type(activity, R.id.txtKey, key);
        }
        click(activity, R.id.btnSubmitRecord);
    }

    /**
     * Card 0 is the first record in display order. Within a card, row 0 holds the tag and delete
     * button, row 1 the value and edit button, and row 2 the key field and decrypt button.
     */
    private static ViewGroup row(DashboardActivity activity, int card, int row) {
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.dataContainer)).getChildAt(card);
        return (ViewGroup) container.getChildAt(row);
    }

    /**
     * With no records, the first child of the container holds the empty-list message as its first
     * view.
     */
    private static String firstCardText(DashboardActivity activity) {
        ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.dataContainer)).getChildAt(0);
        return ((TextView) container.getChildAt(0)).getText().toString();
    }

    static TextView tagView(DashboardActivity activity, int card) {
        return (TextView) row(activity, card, 0).getChildAt(0);
    }

    private static TextView valueView(DashboardActivity activity, int card) {
        return (TextView) row(activity, card, 1).getChildAt(0);
    }

    private static View editButton(DashboardActivity activity, int card) {
        return row(activity, card, 1).getChildAt(1);
    }

    /** Decrypts a keyed record as the user does: tap its tag, give the key, press Decrypt. */
    private static void decrypt(DashboardActivity activity, int card, String key) {
        tagView(activity, card).performClick();
        ((EditText) row(activity, card, 2).getChildAt(0)).setText(key);
        row(activity, card, 2).getChildAt(1).performClick();
    }

    private static void menu(DashboardActivity activity, int id) {
        // Acts as if the item with this id were chosen from the options menu, so the activity's
        // own menu handling runs.
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
    }

    private static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        // Idling the main looper runs work the button posted, so the assertions that follow see
        // its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Data> stored() {
        // A fresh handler on the same application database; closing it again lets each call stand
        // alone.
        DataHandler data = new DataHandler(RuntimeEnvironment.getApplication());
        data.open();
        List<Data> records = data.getAllRecords();
        data.close();
        return records;
    }

    @Test
    public void wrongCredentialGoesBackToLogin() {
        // The credential extra no longer matches the vault, so the dashboard must send the user
        // back to login.
        Intent intent = setupVault("secret").putExtra("credential", "wrong");
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsRecordsByTagAndShowsPlainValue() {
        DashboardActivity activity = open("secret");
        // A new vault shows only the empty-list message.
        assertEquals(string(R.string.msg_no_record), firstCardText(activity));

        createRecord(activity, "web", "w3b", null);
        createRecord(activity, "bank", "b4nk", null);
        // Cards are ordered by tag, so bank comes first though it was created second.
        assertEquals("bank", tagView(activity, 0).getText().toString());
        assertEquals("web", tagView(activity, 1).getText().toString());

        // For a plain record, tapping the tag is enough to reveal the value and allow editing.
        tagView(activity, 0).performClick();
        assertEquals("b4nk", valueView(activity, 0).getText().toString());
        assertEquals(View.VISIBLE, valueView(activity, 0).getVisibility());
        assertEquals(View.VISIBLE, editButton(activity, 0).getVisibility());
    }

    @Test
    public void keyedRecordReadsWithItsKey() {
        DashboardActivity activity = open("secret");
        createRecord(activity, "pin", "1234", "k3y");
        // The stored value is the value encrypted with the record's own key. The comparison works
        // because the cipher gives the same output for the same input.
        assertEquals(Utility.encrypt("1234", "k3y"), stored().get(0).getValue());
        // The decrypt button stays hidden until the tag is tapped.
        assertEquals(View.GONE, row(activity, 0, 2).getChildAt(1).getVisibility());

        decrypt(activity, 0, "k3y");
        assertEquals("1234", valueView(activity, 0).getText().toString());
        assertEquals(View.VISIBLE, editButton(activity, 0).getVisibility());
    }

    @Test
    public void createRecordRefusesInvalidEntriesAndDuplicates() {
        DashboardActivity activity = open("secret");
        createRecord(activity, "", "value", null);
        assertEquals(string(R.string.msg_invalid_entries), latestToast());
        // A value or key of only spaces is refused just like an empty one.
        createRecord(activity, "tag", " ", null);
        assertEquals(string(R.string.msg_invalid_entries), latestToast());
        createRecord(activity, "tag", "value", " ");
        assertEquals(string(R.string.msg_invalid_entries), latestToast());
        assertTrue(stored().isEmpty());

        createRecord(activity, "tag", "value", null);
        // A record without its own key is still stored encrypted, under the same fixed string that
        // FingerprintHandler passes as credential.
        assertEquals(Utility.encrypt("value", "DEFAULT_KEY_PLACEHOLDER"), stored().get(0).getValue());
        assertEquals(View.GONE, activity.findViewById(R.id.editContainer).getVisibility());
        // A second record with an existing tag is refused rather than replacing the first.
        createRecord(activity, "tag", "other", null);
        assertEquals(string(R.string.msg_duplicate_record), latestToast());
        assertEquals(1, stored().size());

        click(activity, R.id.btnCancelSubmit);
        assertEquals(View.GONE, activity.findViewById(R.id.editContainer).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCreateRecord).getVisibility());
    }

    @Test
    public void editReplacesRecord() {
        DashboardActivity activity = open("secret");
        createRecord(activity, "pin", "1234", "k3y");
        decrypt(activity, 0, "k3y");
        editButton(activity, 0).performClick();
        // The edit form is filled with the decrypted value and the tag is locked, so editing can't
        // rename a record.
        assertEquals("1234", ((EditText) activity.findViewById(R.id.txtValue)).getText().toString());
        assertFalse(activity.findViewById(R.id.txtTag).isEnabled());

        type(activity, R.id.txtValue, "5678");
        click(activity, R.id.btnSubmitRecord);
        assertEquals(1, stored().size());
        // The edit replaced the record and kept its key, so the new value opens with k3y.
        assertEquals("5678", Utility.decrypt(stored().get(0).getValue(), "k3y"));
    }

    @Test
    public void deleteAsksFirst() {
        DashboardActivity activity = open("secret");
        createRecord(activity, "tag", "value", null);
        // Row 0, child 1 is the delete button, which only opens a confirmation dialog.
        row(activity, 0, 0).getChildAt(1).performClick();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, stored().size());

        row(activity, 0, 0).getChildAt(1).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(stored().isEmpty());
        assertEquals(string(R.string.msg_no_record), firstCardText(activity));
    }

    @Test
    public void resetPasswordGeneratesAfterConfirming() {
        DashboardActivity activity = open("secret");
        click(activity, R.id.btnCreateRecord);
        // The first press fills the field with a generated password without asking.
        click(activity, R.id.btnResetPassword);
        EditText value = activity.findViewById(R.id.txtValue);
        String generated = value.getText().toString();
        // 16 is RANDOM_LENGTH in Utility.
        assertEquals(16, generated.length());

        // Once the field holds a value, a further press asks first, and declining keeps the old
        // value.
        click(activity, R.id.btnResetPassword);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(generated, value.getText().toString());
        click(activity, R.id.btnResetPassword);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(generated, value.getText().toString());
    }

    /**
     * Opens the change form from the menu, fills in the old password and the new one twice, then
     * submits.
     */
    private static void changeCredential(DashboardActivity activity, String current, String password, String password2) {
        menu(activity, R.id.menuChangeCredential);
        type(activity, R.id.txtOldPassword, current);
        type(activity, R.id.txtNewPassword, password);
        type(activity, R.id.txtNewPassword2, password2);
        click(activity, R.id.btnSubmitNewCredential);
    }

    /**
     * Logs in from a new MainActivity and returns the resulting toast, which shows which password
     * the vault now accepts.
     */
    private static String login(String password) {
        MainActivity main = MainActivityTest.start();
        type(main, R.id.txtPassword, password);
        click(main, R.id.btnLogin);
        return latestToast();
    }

    @Test
    public void changesMasterPassword() {
        DashboardActivity activity = open("secret");
        // Empty new passwords, a mismatch and a wrong old password each give their own message,
        // and the form stays open after a failure.
        changeCredential(activity, "secret", "", "");
        assertEquals(string(R.string.msg_invalid_entries), latestToast());
        changeCredential(activity, "secret", "new", "other");
        assertEquals(string(R.string.msg_password_mismatch), latestToast());
        changeCredential(activity, "wrong", "new", "new");
        assertEquals(string(R.string.msg_login_failed), latestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.credentialChangeContainer).getVisibility());

        changeCredential(activity, "secret", "new", "new");
        assertEquals(View.GONE, activity.findViewById(R.id.credentialChangeContainer).getVisibility());
        // The new password now logs in and the old one no longer does.
        assertEquals(string(R.string.msg_login_success), login("new"));
        assertEquals(string(R.string.msg_login_failed), login("secret"));

        menu(activity, R.id.menuChangeCredential);
        click(activity, R.id.btnCancelCredentialChange);
        assertEquals(View.GONE, activity.findViewById(R.id.credentialChangeContainer).getVisibility());
    }

    @Test
    public void exportWritesCredentialThenRecords() {
        DashboardActivity activity = open("secret");
        createRecord(activity, "tag", "value", null);
        menu(activity, R.id.menuExport);
        // The toast names the file, which is kept in the app's external files directory.
        assertEquals(string(R.string.msg_export_success) + " - /stacknox_backup.txt", latestToast());

        File file = new File(activity.getExternalFilesDir(null), "stacknox_backup.txt");
        String[] lines = Utility.readImportFile(file.getPath()).split("\n");
        assertEquals(Utility.encrypt("secret", "secret"), lines[0]);
        assertTrue(lines[1].contains(stored().get(0).getValue()));

        // The dashboard goes on working after an export
        createRecord(activity, "tag2", "value", null);
        assertEquals(2, stored().size());

        // Putting a directory in the file's place makes the next write fail, which must show the
        // failure toast.
        file.delete();
        file.mkdir();
        menu(activity, R.id.menuExport);
        assertEquals(string(R.string.msg_export_failed), latestToast());
    }

    /**
     * With chosen null the file chooser is skipped and the path stays empty. Otherwise the chosen
     * Uri is delivered as the chooser's result, which fills the path field.
     */
    private static void importFile(DashboardActivity activity, Uri chosen, String password) {
        menu(activity, R.id.menuImport);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.importContainer).getVisibility());
        if (chosen != null) {
            click(activity, R.id.btnShowFileChooser);
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        }
        type(activity, R.id.txtOldSetupPassword, password);
        click(activity, R.id.btnImportData);
    }

    @Test
    public void importsExportIntoNewVault() {
        DashboardActivity old = open("old");
        createRecord(old, "plain", "value", null);
        createRecord(old, "keyed", "1234", "k3y");
        menu(old, R.id.menuExport);
        File file = new File(old.getExternalFilesDir(null), "stacknox_backup.txt");
        // Dropping the database removes the old vault's records and credential, so the next open
        // sets up a new vault while the export file stays.
        RuntimeEnvironment.getApplication().deleteDatabase("stacknox.db");

        DashboardActivity activity = open("new");
        importFile(activity, null, "old");
        assertEquals(string(R.string.msg_import_failed), latestToast());
        // A wrong password for the file gives the login-failed message and stores nothing.
        importFile(activity, Uri.fromFile(file), "wrong");
        assertEquals(file.getPath(), ((EditText) activity.findViewById(R.id.txtImportFilePath)).getText().toString());
        assertEquals(string(R.string.msg_login_failed), latestToast());
        assertTrue(stored().isEmpty());

        importFile(activity, Uri.fromFile(file), "old");
        assertEquals(string(R.string.msg_import_success), latestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.importContainer).getVisibility());
        assertEquals("keyed", tagView(activity, 0).getText().toString());
        // The keyed record comes first by tag and still opens with its own key.
        decrypt(activity, 0, "k3y");
        assertEquals("1234", valueView(activity, 0).getText().toString());
        // The plain record opens too, because plain records are encrypted under the same fixed
        // string in every vault.
        tagView(activity, 1).performClick();
        assertEquals("value", valueView(activity, 1).getText().toString());

        menu(activity, R.id.menuImport);
        click(activity, R.id.btnCancelImport);
        assertEquals(View.GONE, activity.findViewById(R.id.importContainer).getVisibility());
    }

    @Test
    public void exitGoesHomeAndEndsProcess() {
        DashboardActivity activity = open("secret");
        menu(activity, R.id.menuExit);
        // Exit sends the user to the home screen and then kills the app's process.
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
