/*
 * A form screen that creates or edits an IMS caller with a name, number and subtype, started with
 * extras that prefill the fields and choose between new and update mode. The Ok menu item
 * validates the number and name, then inserts the caller or updates it locally. When the subtype
 * moves into or out of Blocked, it instead sends a remote update on a background AsyncTask and
 * saves locally only after a successful reply. blockStatus, callerDetails and progressBar are
 * fields because that task reads them after onOptionsItemSelected returns. returnBack broadcasts a
 * contacts refresh, opens the caller through Util.addCaller and finishes.
 */
package com.bralatix.app.contacts;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.List;

public class CreateCallerActivity extends AppCompatActivity implements View.OnClickListener{
	ImageButton profilePic;
	CallerDetails callerDetails;
	private ProgressDialog progressBar;
	private String encodedImage = null;
	String blockStatus ="";
	EditText callerName = null;
	EditText callerPhoneNo = null;
	Spinner callerSubType = null;
	List<String> subTypeList = new ArrayList<String>();
	ArrayAdapter<String> dataAdapter2 =null;
	/**
	 * isUpdate and callerId start from the launch extras but are overwritten when the entered
	 * number matches an existing caller.
	 */
	boolean isUpdate = false;
	DatabaseHelper databaseHelper;
	/**
	 * Holds the subtype the caller had before editing, used to detect a change to or from Blocked.
	 */
	String lastStatus="";
	long callerId=0;
	String source;
	   @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_create_caller);
	        profilePic=(ImageButton)findViewById(R.id.profilePic);
    		profilePic.setOnClickListener(this);
    		dataAdapter2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subTypeList);
    		callerName = (EditText)findViewById(R.id.callerName);
    		callerPhoneNo = (EditText)findViewById(R.id.callerPhoneNo);
    		callerSubType = (Spinner)findViewById(R.id.callerSubType);
    		dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      	    callerSubType.setAdapter(dataAdapter2);
      	    
      	    databaseHelper = new DatabaseHelper(getApplicationContext());
	        // getExtras must not be null here, so the launching intent has to carry extras.
	        Bundle inBundle = getIntent().getExtras();
	        String callPhoneNo = inBundle.getString("callerPhoneNo");
	        callerPhoneNo.setText(callPhoneNo);
	        String callerName = inBundle.getString("callerName");
	        this.callerName.setText(callerName);
	        // The subtype list is filled before the selection is restored; on an empty adapter
	        // getPosition would find nothing.
	        populateSubType();
	        String callerSubType = inBundle.getString("subType");
        	if(callerSubType != null && this.callerSubType.getAdapter() instanceof ArrayAdapter)		
        		this.callerSubType.setSelection(((ArrayAdapter)this.callerSubType.getAdapter()).getPosition(callerSubType));
	        isUpdate = inBundle.getBoolean("update");
	        callerId = inBundle.getLong("callerId");
	        source = inBundle.getString("source");
	        
	        setupActionBar();
	        profilePic.setVisibility(View.GONE);
	        if(isUpdate){
	        	callerDetails = databaseHelper.getCaller(callerId);
	        	lastStatus = callerDetails.getCallerSubType();
	        	if(callerDetails.getCallerPic() !=null ){
					try{
						// The stored picture is URL-safe Base64 and is scaled to 100x100 for the
						// button; any decode error is ignored and leaves the default image.
						byte[] bytes = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
						if(bytes !=null){
							Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
							bmp = Bitmap.createScaledBitmap(bmp, 100, 100, false);
							profilePic.setImageBitmap(bmp);
							profilePic.setScaleType(ImageView.ScaleType.FIT_XY);
						}
					}catch(Exception e){}
				}
	        }else{
				// In create mode, an existing record found through getCallerByLocation with the
				// passed number overrides the prefilled name.
				CallerDetails callerDetail  =databaseHelper.getCallerByLocation(callPhoneNo);
	        	if(callerDetail !=null){
	        		this.callerName.setText(callerDetail.getCallerName());
	        	}
	        }
	   }
	   
	   private void setupActionBar() {
		    Toolbar myToolbar = findViewById(R.id.toolbar);
		    setSupportActionBar(myToolbar);
		    ActionBar actionBar = getSupportActionBar();
		    
		    actionBar.setDisplayHomeAsUpEnabled(true);
		   
		}
			
		@Override
	    protected void onResume() {
	       super.onResume();
	       // Util.IS_ACTIVE is a shared static flag, set true here on resume and false on pause.
	       Util.IS_ACTIVE = true;
		}
		
		@Override
		public void onPause() {
	        super.onPause();
	        Util.IS_ACTIVE = false;
		}
		
		public void populateSubType(){
        	  // Clearing first stops repeated calls from duplicating entries; the Blocked entry
        	  // must match the literal used by the block check in onOptionsItemSelected.
        	  subTypeList.clear();
        	  subTypeList.add("Friend");
        	  subTypeList.add("Family");
        	  subTypeList.add("Office");
        	  subTypeList.add("Neighbour");
        	  subTypeList.add("Relative");
        	  subTypeList.add("Blocked");
        	  
        	  subTypeList.add("Banking");
        	  subTypeList.add("Insurance");
        	  subTypeList.add("Loan");
        	  subTypeList.add("Personal Loan");
        	  subTypeList.add("Home Loan");
        	  subTypeList.add("Financial Products");
        	  subTypeList.add("Credit Cards");
        	  subTypeList.add("Real Estate");
        	  subTypeList.add("Education");
        	  subTypeList.add("Health");
        	  subTypeList.add("Consumer Goods");
        	  subTypeList.add("Automobiles");
        	  subTypeList.add("Communication");
        	  
        	  subTypeList.add("Prepaid Connection");
        	  subTypeList.add("Postpaid Connection");
        	  subTypeList.add("Datacard Connection");
        	  
        	  subTypeList.add("Broadcasting");
        	  subTypeList.add("Entertainment");
        	  subTypeList.add("Tourism");
        	  subTypeList.add("Service");
        	  subTypeList.add("Home Appliance");
        	  subTypeList.add("Other");
        	  // The spinner adapter wraps subTypeList directly, so it only needs this notification
        	  // to redraw after the list changes.
        	  dataAdapter2.notifyDataSetChanged();
	   }
			
		private void returnBack(CallerDetails callerDetails){
				// A null argument, as from the Up button, only finishes; otherwise a refresh
				// broadcast goes out before the caller screen from Util.addCaller is opened.
				if(callerDetails !=null){
					Intent intent = new Intent();
					intent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.arloai.assistant.HomeTabActivity.REFRESH_CONTACTS", "REFRESH_CONTACTS");
					sendBroadcast(intent);
					Intent intent2 = Util.addCaller(getApplicationContext(),callerDetails,this,callerDetails.getCallerName());
					if(intent2 != null)
						startActivity(intent2);
				}
			finish();
		}
		
		@Override
		public void onClick(View v) {
		}
			

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
		
				// onOptionsItemSelected recognises the Ok action by its title, so the two strings
				// must stay equal.
				SubMenu subMenu1 = menu.addSubMenu("Ok");
				MenuItem subMenu1Item = subMenu1.getItem();
				subMenu1Item.setIcon(R.drawable.right);
				subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
			return true;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			if (item.getItemId() == android.R.id.home)
			{
					returnBack(null);
			}
			
			if(item.getTitle() !=null && item.getTitle().equals("Ok")){
				
				// Checks run in order and stop at the first failure: empty number, no leading #,
				// fewer than 11 characters counting the #, the user's own number from
				// Util.getIMSNo, then an empty name. For example, #1234567890 has 11 characters
				// and passes the length check, while #123456789 does not.
				if("".equals(callerPhoneNo.getText().toString()))
					Toast.makeText(getApplicationContext(), "Please enter IMS No", Toast.LENGTH_LONG).show();
				else if(!callerPhoneNo.getText().toString().startsWith("#"))
					Toast.makeText(getApplicationContext(), "IMS No should start with #", Toast.LENGTH_LONG).show();
				else if(callerPhoneNo.getText().toString().length() < 11)
					Toast.makeText(getApplicationContext(), "IMS No should not be less than 11 digit", Toast.LENGTH_LONG).show();
				else if(callerPhoneNo.getText().toString().equals(Util.getIMSNo()))
					Toast.makeText(getApplicationContext(), "You cant not add your IMS No.", Toast.LENGTH_LONG).show();
				else if("".equals(callerName.getText().toString()))
					Toast.makeText(getApplicationContext(), "Please enter Name", Toast.LENGTH_LONG).show();
				else{ 
					callerDetails = new CallerDetails();
					 // Spaces are removed for the lookup and the saved number, but the checks
					 // above ran on the raw text, so spaces count toward the 11 characters.
					 CallerDetails callerDetail = databaseHelper.getCallerByPhoneNo(callerPhoneNo.getText().toString().replace(" ", ""));
					 // A match by number switches to update mode for that record, whatever the
					 // launch extras said.
					 if(callerDetail !=null)
					 {
						 isUpdate = true;
						 callerId = callerDetail.getCallerId();
						 callerDetails = callerDetail;
						 // The block check compares against the subtype of the caller found.
						 lastStatus = String.valueOf(callerDetail.getCallerSubType());
					 }
					
					// An existing IMS Group record with this number is never overwritten.
					if(callerDetail != null && "IMS Group".equals(callerDetail.getCallerType()))
						Toast.makeText(getApplicationContext(), "Contact already exists.", Toast.LENGTH_LONG).show();
					else{
						callerDetails.setCallerName(callerName.getText().toString().trim());
						callerDetails.setCallerLocation("0");
						callerDetails.setCallerCountry("0");
						callerDetails.setCallerPhoneNo(callerPhoneNo.getText().toString().replace(" ",""));
						callerDetails.setCallerType("IMS");
						callerDetails.setCallerSubType(callerSubType.getSelectedItem().toString().trim());
						if(encodedImage != null)
							callerDetails.setCallerPic(encodedImage);
						
						// Every update is marked unsynced with sync action U before either branch
						// below runs.
						if(isUpdate){
							callerDetails.setIsSync("N");
							callerDetails.setCallerId(callerId);
							callerDetails.setSyncAction("U");
							// Dont call sync contact if status not changed to or from Block.
							if((lastStatus.equals("Blocked") ||  callerDetails.getCallerSubType().equals("Blocked" )) && !lastStatus.equals(callerDetails.getCallerSubType()) ){
								
								// With lastStatus Friend and new subtype Blocked this gives BL;
								// with Blocked changed to Friend it gives UB; UpdateContact then
								// sends that code.
								if(!lastStatus.equals("Blocked") && callerDetails.getCallerSubType().equals("Blocked"))
									blockStatus = "BL";
								else if(lastStatus.equals("Blocked") && !callerDetails.getCallerSubType().equals("Blocked"))
									blockStatus = "UB";
								
								// The dialog is built on the root view's context; if that fails, a
								// toast is shown and the update still goes ahead.
								try{
										
										progressBar = new ProgressDialog(findViewById(R.id.profilePic).getRootView().getContext());
										progressBar.setCancelable(false);
										progressBar.setMessage("Updating ...");
										progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
										progressBar.setProgress(10);
										progressBar.setMax(100);
										progressBar.show();
									}catch(Exception e ){
										Toast.makeText(getApplicationContext(), "Saving ....", Toast.LENGTH_LONG).show();
								}
								// The local record is not written here; UpdateContact writes it
								// only on a successful reply.
								new UpdateContact().execute(callerDetails.getCallerPhoneNo());
							}
							else{
							// Changes that do not cross Blocked are saved locally at once, without
							// calling Util.updateContact.
							databaseHelper.updatedCaller(callerDetails);
							Toast.makeText(getApplicationContext(), "Contact has been updated successfully.", Toast.LENGTH_LONG).show();
							returnBack(callerDetails);
							}
						}else{
							callerDetails.setIsSync("N");
							// createCaller returns the new row id, which is stored on the bean
							// before returnBack passes it on.
							long id = databaseHelper.createCaller(callerDetails);
							callerDetails.setCallerId(id);
							Toast.makeText(getApplicationContext(), "Contact has been created successfully.", Toast.LENGTH_LONG).show();
							returnBack(callerDetails);
						}
						
					}
				}
			}
			return true; 
		}
		
		
		/**
		 * Runs Util.updateContact off the UI thread with the blockStatus field and the number
		 * given to execute, then reports back on the UI thread.
		 */
		public class UpdateContact extends AsyncTask<String, Integer, String> {
		    
	    	public  UpdateContact(){
		    }
		       
		    @Override
		    protected String doInBackground(String... param) {
		    	// param[0] is the caller number passed to execute; blockStatus is read here, so it
		    	// must be set before the task starts.
		    	return Util.updateContact(getApplicationContext(), blockStatus,param[0]);
		    }
		    
		    @Override
		    protected void onPostExecute(final String response) {
		        super.onPostExecute(response);
		        runOnUiThread(new Runnable() {
					@Override
					public void run() {	
						 
						 runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try{
										// The dialog is null when its creation failed, and
										// dismissal errors are ignored.
										if(progressBar !=null)
											progressBar.dismiss();
									}catch(Exception e){
										
									}
								}
						   });
						// Only the reply UHS counts as success: the pending details are then saved
						// locally and the screen closes, while any other reply keeps the form open
						// with the entered values.
						if("UHS".equals(response)){
							if(callerDetails !=null)
								databaseHelper.updatedCaller(callerDetails);
						Toast.makeText(getApplicationContext(), "Contact has been updated successfully.", Toast.LENGTH_LONG).show();
						returnBack(callerDetails);
						}
						else
							Toast.makeText(getApplicationContext(), "Contact has not been updated successfully.", Toast.LENGTH_LONG).show();
		                
					}
		        });
		    }
		}
}
