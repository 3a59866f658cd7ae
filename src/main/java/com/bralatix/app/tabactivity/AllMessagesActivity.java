/*
 * Shows the grouped conversation list in a ListView, as a tab hosted by HomeTabActivity. onCreate
 * reads the auto-delete property, loads grouped rows from DatabaseHelper into helplineList, runs
 * an expiry pass that can delete expired messages from the database, and then redraws through
 * MessageAdapter. A tap opens the conversation unless the parent is in selection mode. A long
 * press toggles a single highlighted row, tracked in lastSelectedPos and reported to the parent
 * through setSelectMode. MessageAdapter rewrites each MessageDetails in place into display text,
 * names, unread count and avatar, and refreshContent repeats the load when called.
 */
package com.bralatix.app.tabactivity;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.ContactDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.Date;

public class AllMessagesActivity extends Activity{
	/**
	 * Back presses made outside selection mode: the first press sets it to 1 and shows a hint, and
	 * the next press sends the app home and resets it to 0.
	 */
	int backButtonCount;
	DatabaseHelper databaseHelper ;
	ListView listView_Actions ;
	ArrayAdapter<String> actionsAdapter ;
	/**
	 * Dialog id that onCreateDialog answers with the actions dialog.
	 */
	static final int CUSTOM_DIALOG_ID1 = 1;
	/**
	 * Action labels; onCreateDialog matches these exact strings, so a renamed entry needs the same
	 * change there.
	 */
	ArrayList<String> actionsArrayList ;
	
	/**
	 * For ids other than CUSTOM_DIALOG_ID1, onCreateDialog returns whatever this holds, which may
	 * be null.
	 */
	Dialog dialog  = null ;
	
	/**
	 * Increased once per rendered row and wrapped back to 0 at Util.getId().length, so it stays
	 * within that array's index range.
	 */
	int count = 0;
	

	/**
	 * The parent tab host; its isSelectedMode flag decides what a tap and the back button do.
	 */
	HomeTabActivity homeTabActivity ;
	
	/**
	 * Backing list shared by reference with the adapter, so clear/addAll followed by
	 * notifyDataSetChanged is how the screen is refreshed.
	 */
	ArrayList<MessageDetails> helplineList = new ArrayList<MessageDetails>();
	MessageAdapter adapter = null;
	
	private ListView mListView;
	/**
	 * Row most recently long-pressed or tapped; the dialog actions and setSelectMode calls act on
	 * it.
	 */
	MessageDetails messageDetails = null ;
	/**
	 * Adapter position of the highlighted row, or -1 when none is highlighted.
	 */
	private int lastSelectedPos  = -1;
	
	private float x1,x2;
	static final int MIN_DISTANCE = 150;
	
	NotificationManager mNotificationManager;
	/**
	 * Only the exact string "true" enables deletion of expired messages in isExpire.
	 */
	String autoDeleteNotificatonValue = null;
	/**
	 * Captured once when the activity is built, so every expiry check, including those run from
	 * refreshContent, compares against that moment.
	 */
	Date dt = new Date();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_messages_layout);
		
		// The cast requires this activity to be embedded under a HomeTabActivity; every later use
		// of homeTabActivity depends on it.
		homeTabActivity =   (HomeTabActivity) getParent();
		mListView  = (ListView)findViewById(R.id.listview);
		
		try{
		
			// Records the X position at finger down and finger up to measure horizontal movement.
			mListView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					messageDetails = (MessageDetails) mListView.getSelectedItem();  
			        if(messageDetails != null)
			        Toast.makeText(getApplicationContext(),"Right to Left swipe",Toast.LENGTH_SHORT).show();
					
			        switch(event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
	                        x1 = event.getX();
	                        break;
	                case MotionEvent.ACTION_UP:
	               
                            x2 = event.getX();
                            int direction;
                            // Negative means right to left; for example x1 = 300 and x2 = 100 give
                            // -200 and direction -1.
                            float deltaX = x2 - x1;
                            if (deltaX < 0) { direction = -1; }
                            else if (deltaX == 0) { direction = 0; }
                            else { direction = 1; }
                        
	                } 
			        // Returning false leaves the event to the ListView, so the click and
			        // long-click listeners still fire.
			        return false;
				}
			});
	        
			// Long press goes through selectMessage, which toggles the highlight and the parent's
			// select mode.
			mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
					
					try{
						
						messageDetails = (MessageDetails) mListView.getItemAtPosition(position); 
						
						return selectMessage(position,messageDetails);
						
					} catch (Exception ex) {
						// A failure is printed and shown as a toast, and the event is still
						// consumed below.
						ex.printStackTrace();
						Toast.makeText(getApplicationContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
					}
					// True consumes the long press, so no ordinary click follows it.
					return true;
				}
			});
        
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
					
					messageDetails = (MessageDetails) mListView.getItemAtPosition(position); 
					
					// In selection mode a tap only tints the row and records lastSelectedPos; the
					// parent's selection is not changed here.
					if(homeTabActivity.isSelectedMode){
						int wantedPosition = position;
						int firstPosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount(); // This is the same as child #0
						int wantedChild = wantedPosition - firstPosition;
						 
						// Only rows whose display type is 0 or 1 take the tap highlight.
						if(messageDetails.getDisplayType() == 1 || messageDetails.getDisplayType() == 0 ){
						    // Say, first visible position is 8, you want position 10, wantedChild will now be 2
						    // So that means your view is child #2 in the ViewGroup:
						if(mListView.getChildAt(wantedChild) != null){
							// Light gray at half alpha, the same tint selectMessage uses.
							mListView.getChildAt(wantedChild).setBackgroundColor(Util.getColorWithAlpha(Color.LTGRAY,(float) 0.5));
							lastSelectedPos = position;
						}
						}
					}else{
						
						// Clears any highlight and turns the parent's select mode off before the
						// conversation opens.
						deSelectMessage();
						
						Util.HOME_DONT_CHANGE = true;
						Intent intent =  Util.viewMessages(getApplicationContext(),messageDetails,AllMessagesActivity.this);
						// Util.viewMessages may return null; then nothing starts, but
						// notifications are still cleared below.
						if(intent != null){
							startActivity(intent);
						}
						// cancelAll removes every notification this app has posted, not only those
						// of the opened conversation.
						mNotificationManager.cancelAll();
					}
					
				}
			});
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// The adapter holds helplineList itself, so the rows added below appear once
			// notifyDataSetChanged runs.
			adapter = new MessageAdapter(this, helplineList);
			mListView.setAdapter(adapter);
		
			databaseHelper = new DatabaseHelper(getApplicationContext());
			// Read before transposeMessage, because isExpire decides deletion from this value.
			autoDeleteNotificatonValue = databaseHelper.getPropertyValue(Constant.AUTO_DELETE_NOTIFICATION);
			
			// Order matters: property, then load, then expiry pass, then redraw.
			helplineList.addAll(databaseHelper.getAllGroupedCallDetails());
			
				
			transposeMessage();
			
			adapter.notifyDataSetChanged();
			
			actionsArrayList = new ArrayList<String>();
			actionsArrayList.add("Delete all messages");
			actionsArrayList.add("Copy number");
		}
		 catch (Exception ex) {
				// Any setup failure ends here; the full error text is shown only when Util.DEBUG
				// is set.
				ex.printStackTrace();
				if(Util.DEBUG){
					Toast.makeText(getApplicationContext(), Util.getErrorStr(ex), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getApplicationContext(), "Error occur", Toast.LENGTH_LONG).show();
				}
		}
	}
		
	 /**
	  * Converts lastSelectedPos to a child index and resets that row to transparent. Example:
	  * first visible position 8, no headers, lastSelectedPos 10 gives child 2. lastSelectedPos
	  * always ends at -1, and the parent is always told that select mode is off.
	  */
	 public void deSelectMessage(){
		 
		int firstPosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount(); // This is the same as child #0
			 
		// ViewGroup.getChildAt returns null for an index outside the visible children, so a row
		// scrolled off screen is skipped.
		if(lastSelectedPos != -1 && mListView.getChildAt(lastSelectedPos-firstPosition) != null){
			mListView.getChildAt(lastSelectedPos-firstPosition).setBackgroundColor(Color.TRANSPARENT);
		}
		
		lastSelectedPos =-1;
		homeTabActivity.setSelectMode(AllMessagesActivity.this, messageDetails,false); 
	 }
	 
	 
	 /**
	  * Toggles selection of one row and always returns true. Example: with nothing selected, a
	  * long press at 5 tints child 5 - firstPosition, sets lastSelectedPos to 5 and turns select
	  * mode on; a second long press at 5 clears it, sets -1 and turns select mode off; a long
	  * press at 7 instead moves the tint to 7.
	  */
	 public boolean selectMessage(int position,MessageDetails messageDetails){
		 this.messageDetails = messageDetails;
		 
		 
		int firstPosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount(); // This is the same as child #0
			int wantedChild = position - firstPosition;
			// Say, first visible position is 8, you want position 10, wantedChild will now be 2
			// So that means your view is child #2 in the ViewGroup:
		
			if(lastSelectedPos != -1 && mListView.getChildAt(lastSelectedPos-firstPosition) != null){
				mListView.getChildAt(lastSelectedPos-firstPosition).setBackgroundColor(Color.TRANSPARENT);
			}
			
			if(lastSelectedPos ==  position){
				homeTabActivity.setSelectMode(AllMessagesActivity.this, this.messageDetails,false); 
				lastSelectedPos = -1;
			}
			else{
				// The long-pressed row is on screen, so its child index lies within the visible
				// children.
				mListView.getChildAt(wantedChild).setBackgroundColor(Util.getColorWithAlpha(Color.LTGRAY,(float) 0.5));
				lastSelectedPos = position;
				homeTabActivity.setSelectMode(AllMessagesActivity.this, this.messageDetails,true); 
			}
			
			return true;
	 }
	
	
	/**
	 * Runs isExpire on every loaded row; its only lasting effect is the database deletion that
	 * isExpire may perform.
	 */
	protected void transposeMessage() {
		
		for(MessageDetails helpLine : helplineList){
			isExpire(helpLine);
		}
	}
	
	
	/**
	 * True only when the row has a non-zero expiry, the auto-delete property is "true", and dt is
	 * strictly after creation time plus the expiry in days; in that case the message is removed
	 * from the database. In every other case, including auto-delete being off, it returns false
	 * and deletes nothing.
	 */
	private boolean isExpire(MessageDetails messageDetails) {
		
		if(messageDetails.getExpireDuration() != 0){
			  if("true".equals(autoDeleteNotificatonValue)){
				  // expireDuration is in days, counted in long milliseconds. Example: a 2-day expiry
				  // adds 172,800,000 ms to the creation time.
				  long expiryTime = messageDetails.getMessageCreatedOn().getTime() + ((messageDetails.getExpireDuration()* 24L * 60 * 60 * 1000));
				  Date expiryDate =  new Date(expiryTime);
				  // Date.after is strict, so a row checked exactly at its expiry moment is kept.
				  if(dt.after(expiryDate)){
					  if("true".equals(autoDeleteNotificatonValue)){
						  databaseHelper.removeMessage(messageDetails.getMessageId());
					  }
					  return true;
				  }
			  }
		}
		
		return false;
	}

	/**
	 * Builds the actions dialog for CUSTOM_DIALOG_ID1; both actions work on the messageDetails
	 * field as it is when an action is clicked.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == CUSTOM_DIALOG_ID1) {
			dialog = new Dialog(this);
			// No title bar and a transparent window, so only the list_actions layout is drawn.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			dialog.setContentView(R.layout.list_actions);
			
			listView_Actions = (ListView)dialog.findViewById(R.id.listView_Actions);
			actionsAdapter = new ListActionAdapter(getApplicationContext(), R.layout.list_actions, actionsArrayList);
			listView_Actions.setAdapter(actionsAdapter);
			listView_Actions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
					
					String strActionString = (String) listView_Actions.getItemAtPosition(position); 
					// Actions are chosen by comparing the clicked label with the strings stored in
					// actionsArrayList.
					if("Copy number".equals(strActionString)){
						Util.copyToClipboard(getApplicationContext(), messageDetails.getNo());
						Toast.makeText(getApplicationContext(), "Number copied", Toast.LENGTH_LONG).show();
					}else if("Delete all messages".equals(strActionString)){
						// Removes every stored message for the row's number from the database.
						databaseHelper.removeMessageByNo(messageDetails.getNo());
						Toast.makeText(getApplicationContext(), "All messages has been deleted", Toast.LENGTH_LONG).show();
						
						adapter.notifyDataSetChanged();
					}
					// Closes the dialog after either action.
					dialog.cancel();
				}
			});
		
		
		}
		
		return dialog;
	}
	
	
	/**
	 * Row adapter for the action labels; each row shows the label at its position in
	 * actionsArrayList.
	 */
	public class ListActionAdapter extends ArrayAdapter<String> {
        public ListActionAdapter(Context context, int textViewResourceId,ArrayList<String> arrActionsArrayList) {
            super(context, textViewResourceId, arrActionsArrayList);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = vi.inflate(R.layout.list_action_item, null);
		
			TextView txtContactAction = (TextView)row.findViewById(R.id.txtContactAction);
			// append adds the label after any text the list_action_item layout already sets.
			txtContactAction.append(actionsArrayList.get(position));
			return row;
        }
	}
	
	
	/**
	 * Reloads rows from the database, reruns the expiry pass, redraws and clears any selection.
	 */
	public void refreshContent(){
		
		// Cleared first so the reload does not duplicate rows.
		helplineList.clear();
		helplineList.addAll(databaseHelper.getAllGroupedCallDetails());
		
		transposeMessage();
		
		adapter.notifyDataSetChanged();
		// Runs after the redraw; it resets lastSelectedPos and turns the parent's select mode off.
		deSelectMessage();
		
	}

	/**
	 * Resource 0 is passed because getView inflates item_call_details itself.
	 */
	public class MessageAdapter extends ArrayAdapter<MessageDetails> {

		public MessageAdapter(Context context,
				ArrayList<MessageDetails> helplineList) {
			super(context, 0, helplineList);
		}

		/**
		 * Rewrites the row's MessageDetails in place on first render and marks it transposed, so
		 * later redraws reuse the rewritten text. Any exception inside is swallowed, and
		 * convertView is returned as it stands.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			MessageDetails messageDetails;
			try {
				messageDetails = getItem(position);
				Util.checkHeader(messageDetails);
				// Recycled views keep the previous row's state, so each widget's visibility and
				// text is set on every path below.
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(
							R.layout.item_call_details, parent, false);
				}

				try {
					TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
					TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
					TextView lineOneTime = (TextView) convertView.findViewById(R.id.lineOneTime);
					
					ImageView mute = (ImageView) convertView.findViewById(R.id.mute);
					ImageView pin = (ImageView) convertView.findViewById(R.id.pin);
					
					TextView lineTwoUnread = (TextView) convertView.findViewById(R.id.lineTwoUnread);
					LinearLayout unReadBackground = (LinearLayout) convertView.findViewById(R.id.unReadBackground);
					
					if("Y".equals(messageDetails.getIsMute())){
						mute.setVisibility(View.VISIBLE);
					}else{
						mute.setVisibility(View.GONE);
					}	
					
					if("Y".equals(messageDetails.getIsPinned())){
						pin.setVisibility(View.VISIBLE);
					}else{
						pin.setVisibility(View.GONE);
					}
				
					// Join notice: text starts with "#" and ends with Constant.JOINED_IMS. It
					// expects an 11-character number at index 0, a separator at 11, and the joined
					// number from 12 up to the next space. Example: "#1111111111 #2222222222 …"
					// gives strNo "#1111111111" and strJoinedNo "#2222222222".
					if (messageDetails.getMessage() != null
							&& messageDetails.getMessage().endsWith(Constant.JOINED_IMS)
							&& messageDetails.getMessage().startsWith("#")) {
						String strNo = messageDetails.getMessage().substring(0, 11);
						String strJoinedNo = messageDetails.getMessage().substring(12, messageDetails.getMessage().indexOf(" ", 13));
							// If strNo is a known caller, the number is replaced by the name and
							// the joined number with its trailing space is removed.
							CallerDetails cd = databaseHelper.getCallerByPhoneNo(strNo);
							if (cd != null) {
								messageDetails.setMessage(messageDetails.getMessage().replace(strNo,cd.getCallerName()).replace(strJoinedNo+ " ",""));
							} else {
								// Otherwise the record found for the joined number is reused: its
								// type, subtype, phone number, id 0, country and sync action "A"
								// are overwritten, and it is saved through createCaller under
								// strNo, keeping that record's name.
								cd = databaseHelper.getCallerByPhoneNo(strJoinedNo);
								if (cd != null) {
										cd.setCallerType("IMS");
										cd.setCallerSubType("Friend");
										cd.setCallerPhoneNo(strNo);
										cd.setCallerId(0L);
										cd.setCallerCountry("1");
										cd.setSyncAction("A");
									databaseHelper.createCaller(cd);
									messageDetails.setMessage(messageDetails.getMessage().replace(strNo,cd.getCallerName()).replace(strJoinedNo+ " ",""));
								}else{
									// With neither number known, only the joined number and its
									// space are removed.
									messageDetails.setMessage(messageDetails.getMessage().replace(strJoinedNo+ " ",""));
								}
							}
						
					}else if(!messageDetails.isTransposed() && !"You removed from the group".equals(messageDetails.getMessage().trim())){
						// Media prefixes become a code point from Util.getEmijoByUnicode followed
						// by a short word.
						if(messageDetails.getMessage().startsWith("IMAGE#")){
							messageDetails.setMessage(Util.getEmijoByUnicode(0x1F4F7) + " Image");
						}else if(messageDetails.getMessage().startsWith("VIDEO#")){
							messageDetails.setMessage(Util.getEmijoByUnicode(0x1F3AC)+ " Video");
						}else if(messageDetails.getMessage().startsWith("AUDIO#")){
							messageDetails.setMessage(Util.getEmijoByUnicode(0x1F3A7)+ " Audio");
						}else if(messageDetails.getMessage().startsWith("DOC#")){
							messageDetails.setMessage(Util.getEmijoByUnicode(0x1F4DD) + " Doc");
						}else if(messageDetails.getMessage().trim().startsWith("LIVE#")){
							messageDetails.setMessage(Util.getEmijoByUnicode(0x231B) + " Live");
						}else if(messageDetails.getMessage().trim().startsWith("APP#")){
							messageDetails.setMessage(Util.getEmijoByUnicode(0x2699) + " App");
						}else if(messageDetails.getMessage().startsWith(Constant.INVALID_MESSAGE_BEG)){
							messageDetails.setMessage(messageDetails.getMessage().replace(Constant.INVALID_MESSAGE_BEG, ""));
						}else if(messageDetails.getMessage().equals(Constant.MESSAGE_DELETED_BY_ME)){
							if(messageDetails.getFromNo().equals(Util.getIMSNo())){
								messageDetails.setMessage(Util.getEmijoByUnicode(0x1F6AB) + " You deleted this message");
							}else{
								messageDetails.setMessage(Util.getEmijoByUnicode(0x1F6AB) + " This message was deleted");
							}
						}
						
						
						
						// When the name is missing, empty or only the number, a match from
						// getCallerByLocation is shown as "Name [number]".
						if(messageDetails.getCallerName() == null || "".equals(messageDetails.getCallerName()) || messageDetails.getNo().equals(messageDetails.getCallerName())){
							CallerDetails caller = databaseHelper.getCallerByLocation(messageDetails.getNo());
							if(caller != null){
								messageDetails.setCallerName(caller.getCallerName()+" ["+messageDetails.getNo()+"]");
							}
						}
						
						// A group sender stored as a "#" number is replaced by that caller's name
						// when one is found.
						if("Y".equals(messageDetails.getIsGroupMessage()) && messageDetails.getSentToGroupBy() != null && messageDetails.getSentToGroupBy().startsWith("#")){
							CallerDetails caller = databaseHelper.getCallerByPhoneNo(messageDetails.getSentToGroupBy());
							if(caller != null){
								messageDetails.setSentToGroupBy(caller.getCallerName());
							}
						}
						
						// Group messages from others, except types G, N and ON, get a "sender : "
						// prefix with HTML removed.
						if("Y".equals(messageDetails.getIsGroupMessage()) && !messageDetails.isMe() && !"G".equals(messageDetails.getMessageType()) && !"N".equals(messageDetails.getMessageType()) && !"ON".equals(messageDetails.getMessageType())){
							if(messageDetails.getSentToGroupBy() != null){
								messageDetails.setMessage(messageDetails.getSentToGroupBy() +" : " + Util.removeHTML(messageDetails.getMessage()));
							}else{
								messageDetails.setMessage(messageDetails.getSentToGroupByName()+ " : " + Util.removeHTML(messageDetails.getMessage()));
							}
						}
						
						
						// Notice types N and ON get the actor prepended: "You" for the own number,
						// the caller name for one-to-one, the group sender otherwise.
						if("N".equals(messageDetails.getMessageType()) || "ON".equals(messageDetails.getMessageType())){
							if(messageDetails.getFromNo().equals(Util.getIMSNo())){
								messageDetails.setMessage("You"+" "+messageDetails.getMessage());
							}else if(!"Y".equals(messageDetails.getIsGroupMessage())) {
								messageDetails.setMessage(messageDetails.getCallerName()+" "+messageDetails.getMessage());
							}else if("Y".equals(messageDetails.getIsGroupMessage())){
								if(messageDetails.getSentToGroupBy() != null){
									messageDetails.setMessage(messageDetails.getSentToGroupBy() +" "+  messageDetails.getMessage());
								}else{
									messageDetails.setMessage(messageDetails.getSentToGroupByName()+" " + messageDetails.getMessage());
								}
							}
							
							// Finds a "#" number at index 3 or later, ending at the next space or
							// at the end. Example: "Ann added #123 to group" gives "#123", which
							// becomes "you" or the caller's name.
							if("Y".equals(messageDetails.getIsGroupMessage())){
								if(messageDetails.getMessage().indexOf("#",3) != -1){
									String strNo = null;
									if(messageDetails.getMessage().indexOf(" ",messageDetails.getMessage().indexOf("#",3)) != -1){
									 strNo = messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#",3),messageDetails.getMessage().indexOf(" ",messageDetails.getMessage().indexOf("#",3)));
									}else{
									 strNo = messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#",3),messageDetails.getMessage().length());
									}
									
									if(strNo != null){
										if(strNo.equals(Util.getIMSNo())){
											messageDetails.setMessage(messageDetails.getMessage().replace(strNo,"you"));
										}else{
											CallerDetails cd = databaseHelper.getCallerByPhoneNo(strNo);
											if(cd != null){
												messageDetails.setMessage(messageDetails.getMessage().replace(strNo,cd.getCallerName()));
											}
										}
									}
								}
							}
						}
						
						// Stores the unread count, marks the item transposed and strips HTML, so
						// this block is not repeated for the same object.
						messageDetails.setUnread(databaseHelper.getGetUnreadMessageCount(messageDetails.getNo()));
						messageDetails.setTransposed(true);
						messageDetails.setMessage(Util.removeHTML(messageDetails.getMessage()));
					}
					
					// Unread rows show their text in bold.
					lineTwo.setText(Html.fromHtml(messageDetails.getMessage()));
					if(messageDetails.getUnread() > 0){
						lineTwo.setTypeface(null, Typeface.BOLD);
					}else{
						lineTwo.setTypeface(null, Typeface.NORMAL);
					}
					// Falls back to Util.transformName of the number when no name is set.
					if(messageDetails.getCallerName() != null && !"".equals(messageDetails.getCallerName())){
						lineOne.setText(messageDetails.getCallerName());	
					}else{
						lineOne.setText(Util.transformName(messageDetails.getNo()));
					}
					lineOneTime.setText(messageDetails.getStrCreatedOn());
					
					ImageView lineTwoStatus = (ImageView) convertView.findViewById(R.id.lineTwoStatus);
                    lineTwoStatus.setVisibility(View.VISIBLE);
					
					// The status icon is shown only for types O and ON; status N, S, D or R picks
					// its drawable, and any other status shows blank.
					if(!"O".equals(messageDetails.getMessageType()) && !"ON".equals(messageDetails.getMessageType())){
						 lineTwoStatus.setVisibility(View.GONE);
					}else {
						lineTwoStatus.setImageResource(R.drawable.blank);
						if("N".equals(messageDetails.getStatus())){
							 lineTwoStatus.setImageResource(R.drawable.initiate);
						}else if("S".equals(messageDetails.getStatus())){
							lineTwoStatus.setImageResource(R.drawable.sent);
						}else if("D".equals(messageDetails.getStatus())){
							 lineTwoStatus.setImageResource(R.drawable.delivered);
						}else if("R".equals(messageDetails.getStatus())){
							 lineTwoStatus.setImageResource(R.drawable.read);
						}
					}
					
					// The unread badge is hidden at zero and otherwise shows the count.
					if (messageDetails.getUnread() == 0) {
						unReadBackground.setVisibility(View.GONE);
					} else {
						lineTwoUnread.setText(""+ messageDetails.getUnread());
						unReadBackground.setVisibility(View.VISIBLE);
					}
					
					ImageView imageView = (ImageView) convertView.findViewById(R.id.calledContactPhoto);

					// The URL-safe Base64 picture is decoded once and cached in callerImage;
					// decoding errors are ignored, leaving null for the fallbacks below.
					if(messageDetails.getCallerPic() != null && messageDetails.getCallerImage() == null){
						try{
							byte[] imageAsBytes = Base64.decode(messageDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
							if(imageAsBytes != null){
								messageDetails.setCallerImage(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
							}
						}catch(Exception ex){
							
						}
					}
					
					// With no picture yet, the device contact's photo of the number is tried before
					// the placeholder below.
					if (messageDetails.getCallerImage() == null) {
						// The photo is looked up through the phone's contacts by number.
						ContactDetails contact = Util.getContactDisplayNameByNumber(getContext(),messageDetails.getNo());
						if (contact != null) {
							messageDetails.setCallerImage(Util.queryContactImage(getApplicationContext(), contact.getContactPhotoId()));
						}
					}
					
					// The fixed system numbers always get their own drawable, replacing any
					// earlier image.
					if("#IMS".equals(messageDetails.getNo())){
						messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.imsn64));
					}else if("#INFO".equals(messageDetails.getNo())){
						messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.info));
					}else if("#NEWS".equals(messageDetails.getNo())){
						messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.news));
					}else if("#ALERT".equals(messageDetails.getNo())){
						messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.alert));
					}else if("#BIRTHDAY".equals(messageDetails.getNo())){
						messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.birthday1));
					}else{
						if(messageDetails.getCallerImage() == null) {
							// Placeholder index comes from Util.getIndex of the name, looked up in
							// the group array for "IMS Group" callers and in the person array
							// otherwise.
							messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(),"IMS Group".equals(messageDetails.getCallerType()) ? Util.getGroupId()[Util.getIndex(messageDetails.getCallerName())] : Util.getId()[Util.getIndex(messageDetails.getCallerName())]));
						}
					}
					
					imageView.setImageBitmap(Util.getCroppedBitmap(messageDetails.getCallerImage()));
					
					// The listener captures this row's local messageDetails, not the activity
					// field; system numbers are excluded, and details open only when
					// getContactsListByNumber finds a record.
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(!"#IMS".equals(messageDetails.getNo()) && !"#INFO".equals(messageDetails.getNo()) && !"#NEWS".equals(messageDetails.getNo())&& !"#ALERT".equals(messageDetails.getNo()) &&!"#BIRTHDAY".equals(messageDetails.getNo())){
								CallerDetails contact = databaseHelper.getContactsListByNumber(messageDetails.getNo());
								if (contact != null) {
									Util.showCallerDetails(getApplicationContext(),AllMessagesActivity.this,contact,messageDetails);
								}
							}
						}
					});
					
					// Advances count and wraps it past the last index of Util.getId().
					count++;
					if (count > Util.getId().length - 1) {
						count = 0;
					}
					
				} catch (Exception ex) {

				}

			} catch (Exception ex) {

			}
			return convertView;
		}

	}
	
	/**
	 * super is not called, so the activity is never finished here: in select mode back clears the
	 * selection, and otherwise the second press starts the home screen and the app goes to the
	 * background.
	 */
	@Override
	public void onBackPressed() {
	
			if(!homeTabActivity.isSelectedMode){
				if (backButtonCount >= 1) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					backButtonCount = 0;
				} else {
					Toast.makeText(this,"Press the back button once again to close the application.",Toast.LENGTH_SHORT).show();
					backButtonCount++;
				}
			}else{
				deSelectMessage();
			}
		}
}
