/*
 * Lets the user search saved callers by text and open one of them. Each non-empty text change or
 * submit queries DatabaseHelper.searchByInputText, wraps the returned cursor in a Custom_Adapter,
 * and replaces the list's adapter and item-click handler. The adapter turns each row into a
 * CallerDetails through getCalerDetails and draws the name, type, number, sync icon and a cropped
 * picture. Tapping a row asks Util.addCaller for an intent and starts it, and back returns to
 * HomeTabActivity.
 */
package com.bralatix.app.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.util.Util;

import java.util.ArrayList;

public class ContactSearchActivity extends Activity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener{
	private DatabaseHelper databaseHelper;
    private ListView myList;
    private  ArrayList<String> nameList;
    private SearchView searchView;
    String source;
    private int count = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        myList = (ListView) findViewById(R.id.list);
        searchView = (SearchView) findViewById(R.id.search);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(this);
        searchView.setOnCloseListener(this);
        databaseHelper = new DatabaseHelper(this);
        
        Util.setupStatusBar(this);
    }
    
    /**
     * Returning false leaves the SearchView free to run its default submit action after the
     * results are shown.
     */
    public boolean onQueryTextSubmit(String query) {
        displayResults(query);
        return false;
    }

    public boolean onQueryTextChange(String newText) {
        // Clearing the box skips the query, so the list keeps the results of the last non-empty
        // text.
        if (!newText.isEmpty()) {
            displayResults(newText);
        }
        return false;
    }
    
    /**
     * Back does not call super; it starts HomeTabActivity with FLAG_ACTIVITY_CLEAR_TOP, which
     * drops this activity from the stack when HomeTabActivity is already below it.
     */
    @Override
    public void onBackPressed() {
    	returnBack();
    }
    
    private void returnBack(){
    	Intent intent = new Intent(this, HomeTabActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
    }

    private void displayResults(String query) {
    	// A null query is replaced by a fixed placeholder string, and a null cursor leaves the
    	// current list untouched.
    	Cursor cursor = databaseHelper.searchByInputText(query != null ? query: "@@@@");
        if (cursor != null) {
            String[] from = new String[] { "callerName" }; 
            int[] to = new int[] { R.id.search_result_text_view };
            // A new adapter and click listener are attached on every search, replacing the
            // previous ones; the previous cursor is closed.
            if (myList.getAdapter() != null)
                ((Custom_Adapter) myList.getAdapter()).getCursor().close();
            Custom_Adapter cursorAdapter = new Custom_Adapter(this, R.layout.list_item, cursor, from, to);
            myList.setAdapter(cursorAdapter);
            myList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
		         @Override
		         public void onItemClick(AdapterView<?> parent, View view, int position,
		           long id) {
		        	// getItemAtPosition returns the adapter's cursor already moved to the tapped
		        	// row, so the column reads below refer to that row.
		        	Cursor c = (Cursor) myList.getItemAtPosition(position);
		        	CallerDetails calerDetails = getCalerDetails(c);
		        	// The value passed to addCaller as the phone number is read from the
		        	// "callerPhoneNo" column.
		        	String callerPhoneNo = c.getString(c.getColumnIndexOrThrow("callerPhoneNo")); 
		        	Intent intent = Util.addCaller(getApplicationContext(),calerDetails,ContactSearchActivity.this,callerPhoneNo);
		        	if(intent != null)
		        		startActivity(intent);
		         }  
		     });
        }
     }
    
    
  
    
    /**
     * Custom_Adapter keeps SimpleCursorAdapter's cursor handling but builds rows itself in
     * getView, so the from/to mapping given to the constructor is not what fills the three text
     * lines.
     */
    class Custom_Adapter extends SimpleCursorAdapter{
    	private int layout;
    	private Context mContext;
    	private final LayoutInflater inflater;
    	private Context appContext;
    	private Cursor cr;

    	public Custom_Adapter(Context context, int layout, Cursor cursor, String[] from, int[] to) {
    		super(context, layout, cursor, from, to);
    		this.layout=layout;
    		mContext = context;
    		inflater = LayoutInflater.from(context);
    		this.cr= cursor;
    	}

    	@Override
    	public void bindView(View view, Context context, Cursor cursor) {
    	    super.bindView(view, context, cursor);
    	}

	    	@Override
	    	public View getView(final int pos, View inView, ViewGroup parent) {
		    	View v = inView;
		        // A recycled row view is reused as is; only a null view is inflated from
		        // list_item.
		        if (v == null) {
		            LayoutInflater inflater = LayoutInflater.from(mContext);
		            v = inflater.inflate(R.layout.list_item, parent, false);
		        }
		        // For a cursor adapter, getItem moves the shared cursor to pos and returns it.
		        final Cursor c = (Cursor)getItem(pos);
				TextView line1 = (TextView) v.findViewById(R.id.lineOne);
				TextView line2 = (TextView) v.findViewById(R.id.lineTwo);
				TextView line3 = (TextView) v.findViewById(R.id.lineThree);
				final CallerDetails calerDetails = getCalerDetails(c);
				line1.setText(calerDetails.getCallerName());
				// An IMS caller also shows its subtype: type IMS with subtype Friend gives "IMS,
				// Friend", while any other type shows the type alone.
				line2.setText(calerDetails.getCallerType() +("IMS".equals(calerDetails.getCallerType())? ", "+ calerDetails.getCallerSubType() : "" ));
				line3.setText(calerDetails.getCallerPhoneNo());
				
				ImageView status = (ImageView)v.findViewById(R.id.callIcon);
				// Only an isSync value of exactly N shows the blank icon; any other value, null
				// included, shows the sync icon.
				if("N".equals(calerDetails.getIsSync()))
					status.setImageResource(R.drawable.blank);
				else
					status.setImageResource(R.drawable.sync);
				
				if(calerDetails.getCallerImage() == null){				
					if(calerDetails.getCallerPic() != null){
						try{
							// The stored picture is URL-safe Base64; a decode failure is swallowed
							// and leaves the image empty for the fallback below.
							byte[] bytes = Base64.decode(calerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
							if(bytes !=null)
								calerDetails.setCallerImage(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
						}catch(Exception e){}
					}
	    			// The fallback picks a bundled drawable from Util.getGroupId() for IMS Group
	    			// callers, or from Util.getId() otherwise, at the index Util.getIndex computes
	    			// from the caller name.
	    			if(calerDetails.getCallerImage() == null)
	    				calerDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(),"IMS Group".equals(calerDetails.getCallerType()) ? Util.getGroupId()[Util.getIndex(calerDetails.getCallerName())] : Util.getId()[Util.getIndex(calerDetails.getCallerName())]));
	    		}
				
				count++;
				if(count > (Util.getId().length)-1)
					count = 0;
				
				ImageView imageView = (ImageView) v.findViewById(R.id.calledContactPhoto);
				// The image is set on every row, because recycled views would otherwise keep the
				// previous row's picture.
				imageView.setImageBitmap(Util.getCroppedBitmap(calerDetails.getCallerImage()));		    			
		    		
		        return v;
	    	}
}
    
    
    /**
     * Copies one cursor row into a new CallerDetails by column name; the callerPicture column
     * becomes the Base64 callerPic field that the adapter later decodes.
     */
    public CallerDetails getCalerDetails(Cursor c) { 
		CallerDetails calerDetails = new CallerDetails(); 
		calerDetails.setCallerId(c.getLong(c.getColumnIndex("_id")));
		calerDetails.setCallerName(c.getString(c.getColumnIndex("callerName")));
		calerDetails.setCallerLocation(c.getString(c.getColumnIndex("callerLocation")));
		calerDetails.setCallerCountry(c.getString(c.getColumnIndex("callerCountry")));
		calerDetails.setCallerPhoneNo(c.getString(c.getColumnIndex("callerPhoneNo")));
		calerDetails.setCallerType(c.getString(c.getColumnIndex("callerType")));
		calerDetails.setCallerSubType(c.getString(c.getColumnIndex("callerSubType")));
		calerDetails.setIsSync(c.getString(c.getColumnIndex("isSync")));
		calerDetails.setCallerPic(c.getString(c.getColumnIndex("callerPicture")));
		return calerDetails;
}

	/**
	 * Returning false lets SearchView apply its default close behaviour.
	 */
	@Override
	public boolean onClose() {
		return false;
	}
}
