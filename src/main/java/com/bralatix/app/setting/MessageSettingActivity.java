/*
 * Backs up all stored messages to one password-encrypted file and restores them from it, with each
 * action behind a confirmation dialog. A backup writes one encrypted line per record: a header
 * carrying the app version code, then one line per message's stored encrypted text, then a closing
 * "PART===" marker. A restore decrypts the first line, and only if it starts with the header
 * prefix does it clear the message table and re-insert each later line up to the marker. Both
 * paths derive the same 16-character key from the typed password and pair it with the shared
 * Util.imsBackupKey, so a backup restores only with the password it was made with.
 */
package com.bralatix.app.setting;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.SecurityUtil;
import com.bralatix.app.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Scanner;

public class MessageSettingActivity extends AppCompatActivity implements View.OnClickListener{


	private DatabaseHelper databaseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_settings);
		// Prepares the folders before Util.BACKUP_PATH is used for reading or writing the backup
		// file.
		Util.createFolderStructure(this.getApplicationContext());
		databaseHelper = new DatabaseHelper(getApplicationContext());
		final TextView layout2Label = ((TextView)findViewById(R.id.layout2Label));
		final EditText password = ((EditText)findViewById(R.id.password));
		final EditText repassword = ((EditText)findViewById(R.id.repassword));
		Button layout2btn = ((Button)findViewById(R.id.layout2btn));

		final TextView layout3Label = ((TextView)findViewById(R.id.layout3Label));
		final EditText password2 = ((EditText)findViewById(R.id.password2));
		Button layout3btn = ((Button)findViewById(R.id.layout3btn));
		layout2Label.setText(getResources().getString(R.string.backup_label));
		layout2btn.setText(getResources().getString(R.string.backup_button));
		layout3Label.setText(getResources().getString(R.string.restore_label));
		layout3btn.setText(getResources().getString(R.string.restore_button));


		layout3btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					IMSDialog imsDialog = new IMSDialog();
            		imsDialog.showDialog(getApplicationContext(),MessageSettingActivity.this, R.drawable.restorew, "Restore from latest backup. After restore your your existing messages will be removed."
							, new IMSCallBack.onOkPressListner() {

								@Override
								public void onOkPress() {

									// The 8-character minimum also keeps the padding index below
									// non-negative: with fewer than 8 characters,
									// length-(16-length) would drop below zero.
									if("".equals(password2.getText().toString()) || password2.getText().toString().length() < 8) {
										Util.showAlert(getApplicationContext(), "\nPassword should be minimum 8 character length.\n",MessageSettingActivity.this);
									}else {



										try {
									    	String passwordKey = password2.getText().toString();
									        // extend the password with its own tail to a 16-character key; a longer one is cut to 16
									        passwordKey = passwordKey.length() > 16 ? passwordKey.substring(0, 16) : passwordKey+passwordKey.substring(passwordKey.length()-(16-passwordKey.length()));
									        
									        // Worked key examples: "abcdefghij" (10 chars) gains
									        // its last 6, "efghij", giving 16; an 8-character
									        // password is doubled; a 16-character one gains ""; a
									        // 20-character one is cut to its first 16.
									        byte imsBackupKeys[] = Util.imsBackupKey.getBytes();
									        byte imsPassword[] = passwordKey.getBytes();

									        SecurityUtil.decrypt("start",imsPassword, imsBackupKeys, true);
									        
	
											boolean checkflag = false;
											// The backup branch writes this same fixed name, so
											// each backup replaces the previous one and a restore
											// always reads the latest.
											File myObj = new File(Util.BACKUP_PATH+"IMS-BACKUP.enc");
				 					        // When no backup file exists, this throws
				 					        // FileNotFoundException, which the catch below only
				 					        // logs.
				 					        Scanner myReader = new Scanner(myObj);
				 					        // the first line must decrypt to the header, otherwise the password is wrong
				 					        if (myReader.hasNextLine()) {
				 					          String data = myReader.nextLine();
				 					          
				  				        	  data = SecurityUtil.decrypt(data,imsPassword, imsBackupKeys);
				  				        	  // A null result or text without the header prefix
				  				        	  // leaves checkflag false, so the existing messages
				  				        	  // are kept and the user is told the password is
				  				        	  // wrong.
				  				        	  if(data!=null && data.startsWith("HEADER#VERSION=")) {
				  				        		  checkflag = true;
				  				        	  }
				 					        }
										    if(checkflag) {
										    	

										        // Clearing happens only after the header check has
										        // passed, so a mistyped password never empties the
										        // table.
										        databaseHelper.clearMessages();
										    	boolean checkflag2 = false;
											    
					 					        while (myReader.hasNextLine()) {
					 					          String data = myReader.nextLine();
					 					          data = SecurityUtil.decrypt(data,imsPassword, imsBackupKeys);
					  				        	  // Once the marker has been seen, every later line is
					  				        	  // skipped, so only the lines between the header and
					  				        	  // the marker become messages.
					  				        	  if(data.equals("PART===")) {
					  				        		  checkflag2 = true;
					  				        		  continue;
					  				        	  }
					  				        	  if(checkflag2) {
					  				        		  continue;
					  				        	  }
						  				          MessageDetails messageDetails = new MessageDetails();
							                      // The decrypted line is stored back into the same
							                      // encrypted field that the backup read with
							                      // getEncrypted.
							                      messageDetails.setEncrypted(data);
						                      databaseHelper.createMessage(messageDetails);
					 					      }
					 					      myReader.close();
							                  Util.showAlert(getApplicationContext(), "\nMessages has been restored successfully.\n",MessageSettingActivity.this);
											
										    }else {
								                Util.showAlert(getApplicationContext(), "\nInvalid password. Please provide correct password.\n",MessageSettingActivity.this);
										    }
										    
										    
											} catch (FileNotFoundException e) {
											System.out.println("An error occurred.");
											e.printStackTrace();
										}
									}
								}

								@Override
								public void onOkPress(boolean result) {
								}

							});
				
				}catch(Exception e) {
					// Catches failures while building or showing the dialog; errors raised inside
					// onOkPress are handled by that method's own try blocks.
					e.printStackTrace();
					Toast.makeText(MessageSettingActivity.this, "Unable to Restore", Toast.LENGTH_LONG).show();
				}
			}
		});

		layout2btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					IMSDialog imsDialog = new IMSDialog();
            		imsDialog.showDialog(getApplicationContext(),MessageSettingActivity.this, R.drawable.backupw, "Your existing backup will be replaced. Are you sure to take backup?"
							, new IMSCallBack.onOkPressListner() {

								@Override
								public void onOkPress() {
									// Backup also requires the repeat field to match, since a
									// mistyped password would make the file impossible to restore.
									if("".equals(password.getText().toString()) || password.getText().toString().length() < 8) {
										Util.showAlert(getApplicationContext(), "\nPassword should be minimum 8 character length.\n",MessageSettingActivity.this);
									}else if(!password.getText().toString().equals(repassword.getText().toString())) {
										Util.showAlert(getApplicationContext(), "\nPassword and repeat password should be same.\n",MessageSettingActivity.this);
									}else {
				    					try {
									    	String passwordKey = password.getText().toString();
									        // extend the password with its own tail to a 16-character key; a longer one is cut to 16
									        passwordKey = passwordKey.length() > 16 ? passwordKey.substring(0, 16) : passwordKey+passwordKey.substring(passwordKey.length()-(16-passwordKey.length()));
									        
									        byte imsBackupKeys[] = Util.imsBackupKey.getBytes();
									        byte imsPassword[] = passwordKey.getBytes();

									        SecurityUtil.encrypt("start",imsPassword, imsBackupKeys, true);
									        

									        
									        
											// All messages are loaded into memory before the file
											// is opened.
											List<MessageDetails> messageDetails = databaseHelper.getAllMessageDetails();
											
											FileWriter file;
											try {
												// FileWriter opened without append truncates any
												// existing file, which is the replacement the
												// confirmation dialog warns about.
												file = new FileWriter(Util.BACKUP_PATH+"IMS-BACKUP.enc");
												// The header is the line restore decrypts first to
												// confirm the password.
												file.write(SecurityUtil.encrypt("HEADER#VERSION="+Util.VERSION_CODE, imsPassword, imsBackupKeys)+"\n");
												for(MessageDetails messageDetail : messageDetails){
													file.write(SecurityUtil.encrypt(messageDetail.getEncrypted(), imsPassword, imsBackupKeys)+"\n");
												}
												// The closing marker tells restore where the message
												// lines end.
												file.write(SecurityUtil.encrypt("PART===", imsPassword, imsBackupKeys)+"\n");
												file.close();
								                 // The success alert is shown only after close
								                 // returns; an IOException goes to the catch below,
								                 // which only logs it.
								                 Util.showAlert(getApplicationContext(), "\nBackup has been completed successfully.\n",MessageSettingActivity.this);
											} catch (IOException e) {
												System.out.println("An error occurred.");
											    e.printStackTrace();
											}
											
										} catch (Exception e) {
											System.out.println("An error occurred.");
											e.printStackTrace();
										}
									}
								}

								@Override
								public void onOkPress(boolean result) {
								}

							});
				
				}catch(Exception e) {
					Toast.makeText(MessageSettingActivity.this, "Unable to Backup", Toast.LENGTH_LONG).show();
				}
			}
		});
		setupActionBar();

	}

	@Override
	public void onClick(View v) {
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Cleared again in onPause, so the shared flag is true only while this screen is in the
		// foreground.
		Util.IS_ACTIVE = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
    	Util.IS_ACTIVE = false;
	}
	
	
	
	
	
	private void setupActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Clicks on the up arrow arrive in onOptionsItemSelected as android.R.id.home.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBackPressed() {
		returnBack();
	}

	private void returnBack() {
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any items, so the options menu is created empty.
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == android.R.id.home){
			returnBack();
		}
		// The null checks guard items without a title; "Ok" does nothing, "Cancel" finishes, and
		// every item is reported as handled.
		if(item.getTitle()!=null && item.getTitle().equals("Ok")){
		} else if(item.getTitle()!=null && item.getTitle().equals("Cancel")){
			returnBack();
		}
		return true;
	}

	
}
