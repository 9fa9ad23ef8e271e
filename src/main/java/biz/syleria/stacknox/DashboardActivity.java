/*
 * Shows the user's saved records and lets them add, edit, delete, decrypt, export and import them
 * once the credential passed in from the launching screen has been checked against the stored
 * profile. onCreate runs that check and resolves the views, onStart opens the DataHandler and
 * draws one card per record, and onStop closes it again. Record values are stored encrypted,
 * either with a key the user types or with a fixed default key, and are decrypted only when a card
 * is tapped. Buttons and menu items reach the public View or MenuItem handlers, which show or hide
 * the edit, credential-change and import panels in the layout.
 */
package biz.syleria.stacknox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import biz.syleria.stacknox.database.Data;
import biz.syleria.stacknox.database.DataHandler;
import biz.syleria.stacknox.database.Profile;
import biz.syleria.stacknox.database.ProfileHandler;

import java.util.List;

public class DashboardActivity extends Activity {
	private Button btnSubmitRecord;
	private EditText txtKey;
	private EditText txtTag;
	private EditText txtValue;
	private LinearLayout dataContainer;
	private LinearLayout editContainer;
	private LinearLayout credentialChangeContainer;
	/**
	 * Created in onCreate but opened only in onStart and closed in onStop, so every handler that
	 * reads or writes records relies on the activity being started.
	 */
	private DataHandler database = null;	
	private ScrollView dataScrollView = null;
	private LinearLayout importContainer = null;
	private Button btnCreateRecord = null;
	private ImageButton btnResetPassword = null ;
	private EditText txtNewPassword;
	private EditText txtNewPassword2;
	private EditText txtOldPassword;
	private EditText txtOldSetupPassword;
	private EditText txtImportFilePath = null;
	private CheckBox checkBoxKey = null;
	/**
	 * Request code passed to startActivityForResult by showFileChooser and matched again in
	 * onActivityResult.
	 */
	private static final int FILE_SELECT_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		
		// The launching intent must carry extras with a "credential" string; the lookup below
		// reads them without a null check.
		Bundle bundle = getIntent().getExtras();
		String credential = bundle.getString("credential");
		boolean status =  true;
		
		// Check for authentication
		ProfileHandler profileDatabase = new ProfileHandler(this);
		profileDatabase.open();
		Profile profile = profileDatabase.getRecordByTag("credential");
		
		// With no credential stored in the profile table, access is refused.
		if (!Utility.isCredentialExist(profile)){			
			status = false;
		}else{
			// check credential from database
			if (!Utility.encrypt(credential,credential).equals(profile.getValue()) && !"DEFAULT_KEY_PLACEHOLDER".equals(credential) ){
				status = false;				
			}
		}		
		profileDatabase.close();
		
		// A failed check starts MainActivity and finishes this one.
		if (!status){
			// Go back to main activity
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}	
		
		dataScrollView = (ScrollView) findViewById(R.id.dataScrollView);
		dataContainer = (LinearLayout) findViewById(R.id.dataContainer);
		editContainer = (LinearLayout) findViewById(R.id.editContainer);		
		credentialChangeContainer = (LinearLayout) findViewById(R.id.credentialChangeContainer);
		importContainer = (LinearLayout) findViewById(R.id.importContainer);
		
		// All three panels start hidden and are shown only by their menu or button handlers.
		editContainer.setVisibility(View.GONE);
		credentialChangeContainer.setVisibility(View.GONE);	
		importContainer.setVisibility(View.GONE);
		
		btnResetPassword = (ImageButton) findViewById(R.id.btnResetPassword);
		btnSubmitRecord = (Button) findViewById(R.id.btnSubmitRecord);
		btnCreateRecord = (Button) findViewById(R.id.btnCreateRecord);
		txtTag = (EditText) findViewById(R.id.txtTag);
		txtValue = (EditText) findViewById(R.id.txtValue);
		txtKey = (EditText) findViewById(R.id.txtKey);
		txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
		txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
		txtNewPassword2 = (EditText) findViewById(R.id.txtNewPassword2);
		txtOldSetupPassword = (EditText) findViewById(R.id.txtOldSetupPassword);
		txtImportFilePath = (EditText) findViewById(R.id.txtImportFilePath);
		checkBoxKey = (CheckBox) findViewById(R.id.checkBoxKey);
		
		database  = new DataHandler(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dashboard_menu, menu);
		return true;
	}

	/**
	 * Fills the value field with a random string; a non-empty value is only replaced after the
	 * user confirms in a dialog.
	 */
	public void resetPassword(View view) {		
		String currentValue = txtValue.getText().toString();
		
		if (currentValue == null ||  currentValue.trim().equals("")){		
			// If its empty. generate new random password
			txtValue.setText(Utility.getRandomString());
		} else {
			// Confirm and reset.
			confirmPasswordReset();			
		}
	}
	
	/**
	 * Opens the edit panel in create mode: an enabled tag field is what submitRecord later reads
	 * as "new record", and the key field stays disabled until the checkbox is ticked.
	 */
	public void createRecord(View view){		
		editContainer.setVisibility(View.VISIBLE);
		checkBoxKey.setChecked(false);
		txtTag.setEnabled(true);
		txtKey.setText("");
		txtKey.setEnabled(false);
		txtTag.setText("");
		txtValue.setText("");
		btnCreateRecord.setVisibility(View.GONE);
		dataScrollView.scrollTo(1, 1);
	}

	/**
	 * Sends the user to the home screen and then ends this app's process outright, so onStop may
	 * not run for this activity.
	 */
	public void exit(MenuItem menuItem) {		
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
	}
	
	/**
	 * Writes all records plus the stored credential value to stacknox_backup.txt in the app's
	 * external files directory and reports the outcome in a toast.
	 */
	public void exportData(MenuItem menuItem){		
		StringBuilder stringBuilder = Utility.getExportStringBuilder(database);
		
		database.open();
		
		ProfileHandler profileDatabase = new ProfileHandler(this);
		profileDatabase.open();
		
		Profile profile = profileDatabase.getRecordByTag("credential");
		
		// The stored credential value is put at the very start of the export text, ahead of
		// whatever the Utility builder produced; no separator is added here.
		stringBuilder.insert(0, profile.getValue());
		
		profileDatabase.close();
		
		boolean result = Utility.createExportFile(stringBuilder.toString(), this.getExternalFilesDir(null).getAbsolutePath() + "/stacknox_backup.txt");
		
		if (result){
			Toast.makeText(this, getResources().getString(R.string.msg_export_success) + " - /stacknox_backup.txt", Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(this, getResources().getString(R.string.msg_export_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Menu entry that only clears and shows the import panel; the actual import runs from the
	 * button handler below.
	 */
	public void importData(MenuItem menuItem){					
		dataScrollView.scrollTo(1, 1);
		txtOldSetupPassword.setText("");
		txtImportFilePath.setText(null);
		importContainer.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads the chosen file and hands its text, the old setup password and the handler to
	 * Utility.setImportData, then branches on the returned code.
	 */
	public void importData(View view){		
		String filePath = txtImportFilePath.getText().toString();
		String oldSetupPassword = txtOldSetupPassword.getText().toString();
		
		if (filePath != null && oldSetupPassword != null){				
			String data = Utility.readImportFile(filePath);

			if (data != null){				
				// Result 1 means success, 2 is shown as a failed login, and any other value as a
				// failed import.
				int result = Utility.setImportData(data, oldSetupPassword, database);
				
				Log.i("TEST", String.valueOf(result));		
				
				if (result == 1){										
					// The handler is opened again before drawRecords queries it.
					database.open();					
					importContainer.setVisibility(View.GONE);
					Toast.makeText(this, getResources().getString(R.string.msg_import_success), Toast.LENGTH_SHORT).show();
					drawRecords();
				} else if(result == 2){
					Toast.makeText(this, getResources().getString(R.string.msg_login_failed), Toast.LENGTH_SHORT).show();
				} else{
					Toast.makeText(this, getResources().getString(R.string.msg_import_failed), Toast.LENGTH_SHORT).show();
				}				
			} else{
				Toast.makeText(this, getResources().getString(R.string.msg_import_failed), Toast.LENGTH_SHORT).show();
			}
		} else{
			Toast.makeText(this, getResources().getString(R.string.msg_import_failed), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void cancelImport(View view){
		importContainer.setVisibility(View.GONE);	
	}
	
	public void changeCredential(MenuItem menuItem){
		txtOldPassword.setText("");
		txtNewPassword.setText("");
		txtNewPassword2.setText("");
		credentialChangeContainer.setVisibility(View.VISIBLE);
		dataScrollView.scrollTo(1, 1);
	}
	
	/**
	 * Saves the edit panel as a record, encrypting the value with the typed key when the checkbox
	 * is ticked, or with the fixed default key otherwise.
	 */
	public void submitRecord(View view){		
		String value = txtValue.getText().toString();
		String tag = txtTag.getText().toString();
		String key = null;
				
		// The key is read only when the checkbox is ticked, so a null key below means the default
		// key is used.
		if(checkBoxKey.isChecked()){
			key = txtKey.getText().toString();
		}
		
		// Rejects a blank tag or value, and a blank key when a key is requested; whitespace-only
		// input counts as blank.
		if (value == null || tag == null ||  value.trim().equals("") || tag.trim().equals("") ||
				(checkBoxKey.isChecked() && (key == null || key.trim().equals(""))) ){
			Toast.makeText(this, getResources().getString(R.string.msg_invalid_entries), Toast.LENGTH_SHORT).show();
		} else {
			long result = 0;
					
			if (key == null){
				// The boolean passed to createRecord records whether a user key was used, which
				// later drives Record.isEncrypted and the decrypt UI.
				result = database.createRecord(tag, Utility.encrypt(value, "DEFAULT_KEY_PLACEHOLDER"), false);				
			}else{
				result = database.createRecord(tag, Utility.encrypt(value, key), true);
			}
				
			// A positive id means the insert succeeded; anything else is treated as a clash with
			// an existing tag.
			if(result > 0) {
				closeEditWindow();
			} else{	
				// A disabled tag field means the panel was opened by editRecord, so the existing
				// row with this tag is deleted and written again with the new value and key.
				if (!txtTag.isEnabled()){
					// Editing an existing record: replace it
					Data record = database.getRecordByTag(tag);					
					database.deleteRecord(record);
					
					if (key == null){
						database.createRecord(tag, Utility.encrypt(value, "DEFAULT_KEY_PLACEHOLDER"), false);				
					}else{
						database.createRecord(tag, Utility.encrypt(value, key), true);
					}
					
					closeEditWindow();
				}else {
					Toast.makeText(this, getResources().getString(R.string.msg_duplicate_record), Toast.LENGTH_SHORT).show();
				}
			}			
		}
	}	
	
	/**
	 * Changes the login credential after checking that both new entries match and that the current
	 * password matches the stored value.
	 */
	public void submitNewCredential(View view){
		String currentPassword = txtOldPassword.getText().toString();
		String newPassword = txtNewPassword.getText().toString();
		String newPassword2 = txtNewPassword2.getText().toString();
		
		if (currentPassword == null || newPassword == null || newPassword2 == null || currentPassword.trim().equals("") || newPassword.trim().equals("") || newPassword2.trim().equals("")){
			Toast.makeText(this, getResources().getString(R.string.msg_invalid_entries), Toast.LENGTH_SHORT).show();
		} else{
			if (newPassword.equals(newPassword2)){
				// Update new credential
				ProfileHandler profileDatabase = new ProfileHandler(this);
				profileDatabase.open();
				Profile profile = profileDatabase.getRecordByTag("credential");
								
				// Uses the same self-keyed encryption as the check in onCreate, so the stored
				// value stays comparable after the change.
				if (Utility.encrypt(currentPassword,currentPassword).equals(profile.getValue())){
					// The old profile row is removed before the new one is created under the same
					// "credential" tag.
					profileDatabase.deleteRecord(profile);
					profileDatabase.createRecord("credential", Utility.encrypt(newPassword,newPassword));
					credentialChangeContainer.setVisibility(View.GONE);
				}else{
					Toast.makeText(this, getResources().getString(R.string.msg_login_failed), Toast.LENGTH_SHORT).show();
				}					
				profileDatabase.close();
			} else {
				Toast.makeText(this, getResources().getString(R.string.msg_password_mismatch), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Hides the edit panel, brings back the create button and redraws, so every card returns to
	 * its collapsed, unrevealed state.
	 */
	private void closeEditWindow(){
		editContainer.setVisibility(View.GONE);
		btnCreateRecord.setVisibility(View.VISIBLE);
		drawRecords();
	}
	
	public void cancelSubmit(View view){	
		closeEditWindow();		
	}
	
	public void cancelCredentialChange(View view){
		credentialChangeContainer.setVisibility(View.GONE);	
	}
	
	/**
	 * Keeps the key field's enabled state in step with the checkbox.
	 */
	public void useKey(View view){
		if(checkBoxKey.isChecked()){
			txtKey.setEnabled(true);
		}else{
			txtKey.setEnabled(false);
		}
	}
	
	/**
	 * Asks before overwriting a non-empty value; only "Yes" replaces it with a new random string.
	 */
	private void confirmPasswordReset(){
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	dialog.dismiss();
	            	txtValue.setText(Utility.getRandomString());
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:	               
	            	dialog.dismiss();
	                break;
	            }
	        }
	    };
	    AlertDialog.Builder passwordResetDialog = new AlertDialog.Builder(this);
	    passwordResetDialog.setTitle("Reset");
	    passwordResetDialog.setMessage("Are you sure, you want to reset the existing password");
	    passwordResetDialog.setPositiveButton("Yes", dialogClickListener);
	    passwordResetDialog.setNegativeButton("No", dialogClickListener);
	    passwordResetDialog.show();
	}
	
	/**
	 * Confirms deletion of the record with this tag; on "Yes" it looks the record up again by tag,
	 * deletes it and redraws the list.
	 */
	private void confirmDeleteRecord(final String tag){
	    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which){
	            case DialogInterface.BUTTON_POSITIVE:
	            	dialog.dismiss();
	            	Data record = database.getRecordByTag(tag);					
					database.deleteRecord(record);
					drawRecords();
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:	               
	            	dialog.dismiss();
	                break;
	            }
	        }
	    };
	    AlertDialog.Builder recordDeleteDialog = new AlertDialog.Builder(this);
	    recordDeleteDialog.setTitle(getResources().getString(R.string.delete));
	    recordDeleteDialog.setMessage(getResources().getString(R.string.delete_prompt_msg) + " - " + tag);
	    recordDeleteDialog.setPositiveButton(getResources().getString(R.string.yes), dialogClickListener);
	    recordDeleteDialog.setNegativeButton(getResources().getString(R.string.no), dialogClickListener);
	    recordDeleteDialog.show();
	}
	
	/**
	 * Loads a record into the edit panel in edit mode; the Data object comes from the edit
	 * button's value_tag, which drawRecords sets.
	 */
	private void editRecord(View view){		
		Data record = (Data) view.getTag(R.string.value_tag);
		
		txtTag.setEnabled(false);
		txtTag.setText(record.getTag());
		
		if (record.isEncrypted()){
			// This key was stored on the edit button by the decrypt handler, and the edit button
			// only becomes visible after that handler has run.
			String key = (String) view.getTag(R.string.key_tag);
			checkBoxKey.setChecked(true);
			txtKey.setEnabled(true);
			txtKey.setText(key);
			// Decrypts the stored value from the record, not the text already shown on the card.
			txtValue.setText(Utility.decrypt(record.getValue(), key));
		} else{
			checkBoxKey.setChecked(false);
			txtKey.setEnabled(false);
			txtKey.setText("");
			txtValue.setText(Utility.decrypt(record.getValue(), "DEFAULT_KEY_PLACEHOLDER"));
		}
		
		editContainer.setVisibility(View.VISIBLE);
		btnCreateRecord.setVisibility(View.GONE);
		dataScrollView.scrollTo(1, 1);
	}
	
	/**
	 * Opening here and closing in onStop keeps the handler open only while the activity is
	 * visible.
	 */
	@Override
	public void onStart(){
		super.onStart();		
		database.open();	// open database		
		drawRecords();	// load records on start up.
	}
	
	@Override
	public void onStop(){
		super.onStop();
		database.close();
	}
	
	/**
	 * Rebuilds the list from scratch: each record becomes a card with its tag, a hidden value and
	 * a hidden edit button, and encrypted records also get a hidden key field and decrypt button.
	 * Views are linked through setTag keys so the click handlers can find the views on their card.
	 */
	public void drawRecords(){
		// Clearing first stops a redraw from adding a second copy of every card.
		dataContainer.removeAllViews(); // remove all views in data container	
		
		List<Data> records = database.getAllRecords();	// get all records
		// There is no record. Show no data screen		
		if (records.size() == 0){
			LinearLayout container = new LinearLayout(this);
			
			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			linearLayoutParams.setMargins(10, 10, 10, 10);
			container.setOrientation(LinearLayout.VERTICAL);
			container.setLayoutParams(linearLayoutParams);
			
			Drawable backgroundDrawable = getResources().getDrawable(R.drawable.card_view);			
			container.setBackground(backgroundDrawable);
			
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
					
			layoutParams.setMargins(0, 1, 0, 1);			
					
			TextView info = new TextView(this);
			info.setText(getResources().getString(R.string.msg_no_record));
			info.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Small_Inverse);					
			container.addView(info, layoutParams);
			dataContainer.addView(container);				
			
		} else{
			// We have records. Show to screen.				
			for (int count = 0;  count < records.size(); count++){					
								
				// Container Object
				LinearLayout container = new LinearLayout(this);
			
				LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
			
				linearLayoutParams.setMargins(10, 10, 10, 10);
				container.setOrientation(LinearLayout.VERTICAL);
				container.setLayoutParams(linearLayoutParams);
				
				Drawable backgroundDrawable = getResources().getDrawable(R.drawable.card_view);
				
				container.setBackground(backgroundDrawable);
				
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
				
				layoutParams.setMargins(0, 1, 0, 1);				
					
				Data record = records.get(count);										

				// Label Container
				RelativeLayout labelContainer = new RelativeLayout(this);				
				
				// Tag Text view
				TextView tag = new TextView(this);
				tag.setText(record.getTag());
				tag.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Large_Inverse);
				RelativeLayout.LayoutParams tagLayout = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
																	
				tagLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);				
				// The 65-pixel end margin keeps the tag text clear of the 60-pixel-wide delete
				// button aligned to the same right edge.
				tagLayout.setMarginEnd(65);							
				labelContainer.addView(tag, tagLayout);
				
				// Delete button
				final ImageButton btnDelete = new ImageButton(this);
				btnDelete.setImageResource(R.drawable.delete_icon);
				btnDelete.setBackgroundColor(getResources().getColor(R.color.white));
				
				RelativeLayout.LayoutParams btnDeleteLayout = new RelativeLayout.LayoutParams(				
						60,
						LayoutParams.WRAP_CONTENT);
						
				btnDeleteLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);								
				// The delete button carries only the tag string, which is enough for
				// confirmDeleteRecord to look the record up again.
				btnDelete.setTag(record.getTag());				
				
				btnDelete.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {						
						String tag = (String) v.getTag();
						confirmDeleteRecord(tag);											
					}
				});
				labelContainer.addView(btnDelete, btnDeleteLayout);
				
				container.addView(labelContainer, layoutParams);
				
				// Value Container
				RelativeLayout valueContainer = new RelativeLayout(this);
				
				// Value Text view
				TextView value = new TextView(this);
				// The value view starts with the stored encrypted text and stays hidden;
				// decryption later replaces this text in place.
				value.setText(record.getValue());	
				value.setVisibility(View.GONE);
				value.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium_Inverse);
				RelativeLayout.LayoutParams valueLayout = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT);
						
				valueLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);				
				valueLayout.setMarginEnd(65);
				valueContainer.addView(value, valueLayout);
				
				// Edit button
				final ImageButton btnEdit = new ImageButton(this);
				// The edit button appears only after the value has been decrypted, and for
				// user-keyed records that also stores the key editRecord needs.
				btnEdit.setVisibility(View.GONE);
				btnEdit.setImageResource(R.drawable.edit_icon);
				btnEdit.setBackgroundColor(getResources().getColor(R.color.white));
				
				RelativeLayout.LayoutParams btnEditLayout = new RelativeLayout.LayoutParams(				
						60,
						LayoutParams.WRAP_CONTENT);
						
				btnEditLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);								
				btnEdit.setTag(R.string.value_tag, record);				
				
				btnEdit.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						editRecord(v);								
					}
				});
				valueContainer.addView(btnEdit, btnEditLayout);
				
				container.addView(valueContainer, layoutParams);
							
				// The tag view holds references to its card's value view, edit button and
				// encryption flag so its click handler can reveal them.
				tag.setTag(R.string.value_tag, value);				
				tag.setTag(R.string.edit_tag, btnEdit);
				tag.setTag(R.string.encrypt_status_tag, record.isEncrypted());
				
				if (record.isEncrypted()){
					
					RelativeLayout keyContainer = new RelativeLayout(this);
					
					// This local EditText hides the activity's txtKey field within this block, so
					// the edit panel's key field is not touched here.
					final EditText txtKey = new EditText(this);
					txtKey.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium_Inverse);
					RelativeLayout.LayoutParams txtKeyLayout = new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT);
					
					txtKeyLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);	
					// The 280-pixel end margin leaves room for the 270-pixel-wide decrypt button
					// on the same right edge.
					txtKeyLayout.setMarginEnd(280);
					txtKey.setHint(getResources().getString(R.string.key_hint));
					// Only the password variation flag is set, with no input class.
					txtKey.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);								
					keyContainer.addView(txtKey, txtKeyLayout);
					txtKey.setVisibility(View.GONE);
					
					final Button btnDecrypt = new Button(this);
					btnDecrypt.setText(getResources().getString(R.string.decrypt));
					btnDecrypt.setBackgroundColor(getResources().getColor(R.color.orange));				
					btnDecrypt.setTextAppearance(this, android.R.style.TextAppearance_DeviceDefault_Medium);
					RelativeLayout.LayoutParams btnDecryptLayout = new RelativeLayout.LayoutParams(
							270,
							LayoutParams.WRAP_CONTENT);

					btnDecryptLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);							
					keyContainer.addView(btnDecrypt, btnDecryptLayout);
					btnDecrypt.setVisibility(View.GONE);
					btnDecrypt.setTextColor(getResources().getColor(R.color.white));
					
					container.addView(keyContainer, layoutParams);
										
					tag.setTag(R.string.key_tag, txtKey);
					tag.setTag(R.string.decrypt_tag, btnDecrypt);
					btnDecrypt.setTag(R.string.key_tag, txtKey);	
					btnDecrypt.setTag(R.string.value_tag, value);
					btnDecrypt.setTag(R.string.edit_tag, btnEdit);
							
					// Decrypts the card's value with the typed key, stores that key on the edit
					// button, reveals value and edit button, and hides the key field and itself.
					btnDecrypt.setOnClickListener(new OnClickListener() {					
						@Override
						public void onClick(View v) {															
							TextView value = (TextView) v.getTag(R.string.value_tag);
							EditText txtKey = (EditText) v.getTag(R.string.key_tag);
							ImageButton btnEdit = (ImageButton) v.getTag(R.string.edit_tag);
							String key = txtKey.getText().toString();
							
							// A blank key does nothing, leaving the field and button in place for
							// another try.
							if (key != null && !key.trim().equals("")){
								String decryptStr = Utility.decrypt(value.getText().toString(), key);								
								value.setText(decryptStr);
								btnEdit.setTag(R.string.key_tag, key);
								btnEdit.setVisibility(View.VISIBLE);
								value.setVisibility(View.VISIBLE);
								txtKey.setVisibility(View.GONE);
								v.setVisibility(View.GONE);
								// Dropping the listener keeps a second tap from decrypting text
								// that is already plain; the card resets only on the next redraw.
								v.setOnClickListener(null);
							}
						}
					});					
				}
				
				// First tap on a tag either reveals the key field and decrypt button for a
				// user-keyed record, or decrypts with the default key and shows the value and edit
				// button.
				tag.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {							
						TextView value = (TextView) v.getTag(R.string.value_tag);
						EditText txtKey = (EditText) v.getTag(R.string.key_tag);
						ImageButton btnEdit = (ImageButton) v.getTag(R.string.edit_tag);
						// The flag was boxed by setTag; a missing tag here would fail on unboxing.
						boolean isEncrypted = (Boolean) v.getTag(R.string.encrypt_status_tag);							
						
						if( isEncrypted){
							Button btnDecrypt = (Button) v.getTag(R.string.decrypt_tag);
							
							txtKey.setVisibility(View.VISIBLE);
							btnDecrypt.setVisibility(View.VISIBLE);
						}else if(!isEncrypted){
							String decryptStr = Utility.decrypt(value.getText().toString(), "DEFAULT_KEY_PLACEHOLDER");
							value.setText(decryptStr);
							value.setVisibility(View.VISIBLE);							
							btnEdit.setVisibility(View.VISIBLE);
						}
						
						// The tap is one-shot for the same reason as the decrypt button: the value
						// text may already be decrypted.
						v.setOnClickListener(null);
					}
				});						
				
				dataContainer.addView(container);
			}			
		}
	}
	
	/**
	 * Opens a system chooser for any openable file type; the selected path arrives in
	 * onActivityResult.
	 */
	public void showFileChooser(View view) {	
		
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
        intent.setType("*/*"); 
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(
                    Intent.createChooser(intent, Utility.getStringByIdName(this, "file_selector_dialog_heading")),
                    FILE_SELECT_CODE); // Initiate the dialog
        } catch (ActivityNotFoundException e) {        	
        	// Shown when no app can handle the content request.
        	Toast.makeText(this, R.string.install_file_manager,
                    Toast.LENGTH_SHORT).show();
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){		
		
		switch(requestCode){
		case FILE_SELECT_CODE:			
			// File selection completed
			if(resultCode == RESULT_OK){
				// The returned URI is turned into a file path by Utility.getPath and placed in the
				// import field for importData to read.
				Uri uri = data.getData();
				String path = Utility.getPath(this, uri);
				txtImportFilePath.setText(path);
			}
			break;
		}		
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
