/*
 * Binds a list of chat messages to rows of one layout, and each row becomes a date separator, a
 * load-older button, a notification line, or a text or media bubble depending on the item's
 * display type. A media message carries its file path, extension, size and Base64 thumbnail inside
 * the message string, separated by "#", and getView slices that string to fill the row. Two
 * AsyncTask subclasses download and upload media off the main thread. In onPostExecute they reload
 * the record by message id, write the decoded bytes to a file, rewrite the message string, save it
 * through databaseHelper and ask messageFragment to refresh. The list passed to the constructor is
 * read and appended to in place, so the caller and the adapter share it.
 */
package com.bralatix.app.messaging;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.ImageDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.ui.message.MessageFragment;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.FileUtil;
import com.bralatix.app.util.ImageUtil;
import com.bralatix.app.util.SecurityUtil;
import com.bralatix.app.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

public class NotificationAdapter extends BaseAdapter {
	
	/**
	 * Kept as given, not copied; a null list makes getCount return 0 and getItem return null.
	 */
	private final List<MessageDetails> chatMessages;
    private Activity context;
    private MessageFragment messageFragment;
    DatabaseHelper databaseHelper;
    /**
     * Reference date handed to MessageDetails.getStrDate when a separator row is rendered.
     */
    Date dt=null;
    /**
     * Name put before notification text in a chat that is not a group when the sender is not this
     * device's number.
     */
    String callerName=null;
    
	public NotificationAdapter(Activity context,MessageFragment messageFragment,List<MessageDetails> chatMessages, DatabaseHelper databaseHelper, Date dt, String callerName) {
        this.context = context;
        this.messageFragment = messageFragment;
        this.chatMessages=chatMessages;
        this.databaseHelper=databaseHelper;
        this.dt=dt;
        this.callerName=callerName;
	}
	@Override
	public int getCount() {
		if(chatMessages!=null){
		    return chatMessages.size();
	 } else{
		    return 0;
	 }
	}

	/**
	 * The position doubles as the id, so ids shift whenever items are inserted before a row.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public MessageDetails getItem(int position) {
		if(chatMessages!=null){
		    return chatMessages.get(position);
        }else{
	        return null;
         }
	}

	/**
	 * Every visible part of the row is rebound on each call because convertView may have shown
	 * another message. It hides the bubble, button and date text first, returns early for types 2,
	 * 3 and 4, and otherwise binds the bubble. Any exception is printed and the view is returned
	 * as far as it was bound.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		try{
		
		// Get the data item for this position
		final MessageDetails messageDetails = getItem(position);    
		final ViewHolder holder;
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
		LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = vi.inflate(R.layout.item_notification, null);
		// The holder caches the child views once per inflated row; later calls get it back from
		// the view tag.
		holder = createViewHolder(convertView);
		convertView.setTag(holder);
		} else {
		holder = (ViewHolder) convertView.getTag();
		}
		
		// Reset before branching, since a recycled row may have shown any of these for a different
		// type.
		holder.contentWithBG.setVisibility(View.GONE);
		holder.loadButton.setVisibility(View.GONE);
		holder.dateText.setVisibility(View.GONE);
				
		// date separator row
		if (messageDetails.getDisplayType() == 2) {
			holder.dateText.setVisibility(View.VISIBLE);
			holder.dateText.setText(messageDetails.getStrDate(dt));
			return convertView;
		}
	
		// "load older messages" button row
		if (messageDetails.getDisplayType() == 3) {
			holder.loadButton.setVisibility(View.VISIBLE);
			holder.loadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					messageFragment.loadOldMessage();
				}
			});
			return convertView;
		}
	
		// notification info row
		if (messageDetails.getDisplayType() == 4) {
			holder.dateText.setVisibility(View.VISIBLE);
				
			// isTransposed marks text that was already rewritten. getView runs again on every
			// scroll and the rewrite changes the item itself, so without the flag the prefix would
			// be added again on each bind. The removal notice is shown as stored.
			if(!messageDetails.isTransposed() && !"You removed from the group".equals(messageDetails.getMessage().trim())){
				
				// Prefix choice: "You" when the sender number equals this device's number,
				// callerName in a one-to-one chat, and for a group the sender's display name,
				// falling back to the raw sentToGroupBy value.
				if(messageDetails.getFromNo().equals(Util.getIMSNo())){
					                     messageDetails.setMessage("You "+messageDetails.getMessage());
				}else if(!"Y".equals(messageDetails.getIsGroupMessage())){
				                      messageDetails.setMessage(callerName+" "+messageDetails.getMessage());
				}else if("Y".equals(messageDetails.getIsGroupMessage())){
					if(messageDetails.getSentToGroupByName()!=null){
					                 messageDetails.setMessage(messageDetails.getSentToGroupByName()+" "+messageDetails.getMessage()); 
					}else{
						messageDetails.setMessage(messageDetails.getSentToGroupBy()+" "+messageDetails.getMessage());
					}
				}
				// Looks for a "#" at index 3 or later and takes text from that "#" up to the next
				// space or the end. Example: "Admin added #42 to the group" gives callerNo "#42".
				// That token is replaced by "you" when it matches this device's number, or by the
				// stored caller name when the database has one; otherwise it stays.
				if("Y".equals(messageDetails.getIsGroupMessage()) && messageDetails.getMessage().indexOf("#",3)!=-1){
					String callerNo=null;
					if(messageDetails.getMessage().indexOf(" ",messageDetails.getMessage().indexOf("#",3))!=-1){
						callerNo=messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#",3), messageDetails.getMessage().indexOf(" ",messageDetails.getMessage().indexOf("#",3)));
					}else{
						callerNo=messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#",3),messageDetails.getMessage().length());
					}
					if(callerNo!=null){
						// This local shadows the callerName field inside this block only.
						String callerName=null;
						if(callerNo.equals(Util.getIMSNo())){
							callerName="you";
							messageDetails.setMessage(messageDetails.getMessage().replace(callerNo, callerName));
						}else{
							CallerDetails callerDetails=databaseHelper.getCallerByPhoneNo(callerNo);
							if(callerDetails!=null)	{
								messageDetails.setMessage(messageDetails.getMessage().replace(callerNo, callerDetails.getCallerName()));
							}
						}
					}
				}
				// Set after the rewrite, so each item object is changed at most once.
				messageDetails.setTransposed(true);   
			}
				holder.dateText.setText(messageDetails.getMessage());   
			
			return convertView;
		   }
			
		holder.contentWithBG.setVisibility(View.VISIBLE);
			
		// isMe picks the bubble side and background in setAlignment, and later decides whether the
		// retry control uploads or downloads.
		boolean myMsg = messageDetails.isMe();
			
		setAlignment(holder, myMsg);
	
	    holder.retryLayout.setVisibility(View.GONE);
			
		// The sender label appears only on incoming group messages, and the display name is
		// preferred over the raw sender value.
		if("Y".equals(messageDetails.getIsGroupMessage()) && !myMsg){
			
				if(messageDetails.getSentToGroupByName()!=null){
					holder.senderInfo.setText(messageDetails.getSentToGroupByName()); 
				}else{
					holder.senderInfo.setText(messageDetails.getSentToGroupBy());
				}
				holder.senderInfo.setVisibility(View.VISIBLE);
				holder.senderInfoSpace.setVisibility(View.VISIBLE);
		}else{
			holder.senderInfoSpace.setVisibility(View.GONE);
			holder.senderInfo.setVisibility(View.GONE);
		}
		// Media messages start with the image or video marker; anything else is rendered as HTML
		// text in the else branch.
		if(messageDetails.getMessage().startsWith(Constant.IMAGE_HASH) || messageDetails.getMessage().startsWith(Constant.VIDEO_HASH)){
			
			// The retry control shows an upload icon for own media and a download icon for
			// received media.
			if(messageDetails.isMe()){
				holder.retryImage.setImageResource(R.drawable.upload);
			}else{
				holder.retryImage.setImageResource(R.drawable.download);
			}
			
			// Covers media not yet stored locally: a bare marker or a string ending in DOWNLOAD.
			// The thumbnail is the text after "KB#" up to the last "#".
			if(messageDetails.getMessage().equals(Constant.IMAGE_HASH) || messageDetails.getMessage().equals(Constant.VIDEO_HASH) ||  messageDetails.getMessage().endsWith("DOWNLOAD")){
				String thumbnail=messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("KB#")+3, messageDetails.getMessage().lastIndexOf("#"));
				// Decoded as URL-safe Base64; a decoding error is printed and the previous image
				// stays in the view.
				if (!"THUMB_NOT_FOUND".equals(thumbnail)) {
					try {
					byte[] decodedString = Base64.decode(thumbnail.trim().getBytes(), Base64.URL_SAFE);
					if (decodedString != null) {
						Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
						holder.imageMessage.setImageBitmap(decodedBitmap);
						this.context.getResources();
					}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					  
			    } else {
			    	holder.imageMessage.setImageResource(R.drawable.blank); 
			    }
				
				// With auto-download on, the download starts at bind time, the item is marked "U"
				// in memory, and the progress bar replaces the retry control. Otherwise the retry
				// control shows the size for a manual download.
				if ("true".equals(databaseHelper.getPropertyValue(Constant.AUTO_DOWNLOAD_IMAGES))) {
					ReadImageMessage readImageMessage = new ReadImageMessage();
					
					// Arguments follow the order ReadImageMessage reads: server message id, local
					// message id, the extension cut from between "EXT=" and the next "#", and the
					// full message. Example: "...#EXT=jpg#SIZE=..." yields "jpg".
					readImageMessage.execute(messageDetails.getServerMessageId(),messageDetails.getMessageId()+"",messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("EXT=")+4, messageDetails.getMessage().indexOf("#",messageDetails.getMessage().indexOf("EXT="))),messageDetails.getMessage());
					messageDetails.setStatus("U");
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.retryLayout.setVisibility(View.GONE);
                } else {
					holder.retryLayout.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.GONE);
					if(messageDetails.getMessage().indexOf("SIZE=")!=-1){
						// Cuts between "SIZE=" and the following "#": "#SIZE=146 KB#..." shows
						// "146 KB".
						holder.imageSize.setText(messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("SIZE=")+5, messageDetails.getMessage().indexOf("#",messageDetails.getMessage().indexOf("SIZE=")+1)));
					}else{
						holder.imageSize.setText("");
					}
				}
					
			}else{
				try {
				// Local media: the decoded bitmap is cached on the item through setMessageImage,
				// so later binds skip decoding.
				if(messageDetails.getMessageImage()==null){
					String ext=messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("EXT=")+4, messageDetails.getMessage().indexOf("#",messageDetails.getMessage().indexOf("EXT=")));
				
					if(ext.equals("mp4") || ext.equals("3gp")){
							if(messageDetails.getMessageImage()==null){
								byte[] decodedString = Base64.decode(messageDetails.getMessage().substring(messageDetails.getMessage().lastIndexOf("#")+1).getBytes(), Base64.URL_SAFE);
								
								if (decodedString != null) {
									Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
									if(decodedBitmap!=null){
									    // When both sides exceed 300 pixels, createBitmap with an
									    // offset and a size cuts out the top-left 300 by 300
									    // region instead of scaling. A 1200 by 900 image keeps its
									    // upper-left corner, while a 1200 by 200 image stays
									    // whole.
									    if (decodedBitmap.getHeight() > 300 && decodedBitmap.getWidth() > 300) {
									    	decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, 300, 300);
									    }
								    }
									messageDetails.setMessageImage(decodedBitmap);
								}
						}
						holder.imageMessage.setImageBitmap(messageDetails.getMessageImage());
					}else{
						
						// Images are decoded from the same Base64 tail after the last "#" as
						// videos.
						byte[] decodedString = Base64.decode(messageDetails.getMessage().substring(messageDetails.getMessage().lastIndexOf("#")+1).getBytes(), Base64.URL_SAFE);
						if (decodedString != null) {
							Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
							if(decodedBitmap!=null){
							    if (decodedBitmap.getHeight() > 300 && decodedBitmap.getWidth() > 300) {
							    	decodedBitmap = Bitmap.createBitmap(decodedBitmap, 0, 0, 300, 300);
							    }
						    }
							messageDetails.setMessageImage(decodedBitmap);
							holder.imageMessage.setImageBitmap(messageDetails.getMessageImage());
						}
						
						// The file path sits between the first "#" and "#EXT". decodeFile returns
						// null when the file cannot be read, and the user is then told the picture
						// is missing. This runs only while no image is cached on the item.
						Bitmap bitmap=BitmapFactory.decodeFile(messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#")+1, messageDetails.getMessage().indexOf("#EXT")));
						if(bitmap==null){
							Toast.makeText(context, "Unable to find the picture", Toast.LENGTH_LONG).show();
						}
					}
				}else{
					holder.imageMessage.setImageBitmap(messageDetails.getMessageImage());
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Local media needs neither the progress bar nor the retry control.
				holder.progressBar.setVisibility(View.GONE);
				holder.retryLayout.setVisibility(View.GONE);
			}
			
			holder.imageMessage.setVisibility(View.VISIBLE);
			holder.txtMessage.setVisibility(View.GONE);
		}else{
			
			// Text path: when a sender value exists, the name is bolded before the text. The whole
			// string passes through SecurityUtil.decryptHTML and then Html.fromHtml, so markup in
			// the stored text is rendered.
			if(messageDetails.getSentToGroupByName()!=null || messageDetails.getSentToGroupBy()!=null ){
			    holder.txtMessage.setText(Html.fromHtml(SecurityUtil.decryptHTML("<b>"+Util.transformName(messageDetails.getSentToGroupByName()!=null ? messageDetails.getSentToGroupByName() :messageDetails.getSentToGroupBy())+"</b> : "+messageDetails.getMessage())));
			}else{
			    holder.txtMessage.setText(Html.fromHtml(SecurityUtil.decryptHTML(messageDetails.getMessage())));
			}
			holder.txtMessage.setVisibility(View.VISIBLE);
			holder.imageMessage.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			
			// Text rows reset the background frame to wrap content in both directions.
			TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
			holder.contentBackground.setLayoutParams(params);
		}
		holder.txtInfo.setText(messageDetails.getStrCreatedOn());

		// Looked up on every bind instead of being kept in the holder.
		ImageView imgStatus = (ImageView) convertView.findViewById(R.id.lineTwoStatus);
		imgStatus.setVisibility(View.VISIBLE);
		
		// Status icons apply only to message types O and ON; other types hide the icon.
		if("O".equals(messageDetails.getMessageType()) || "ON".equals(messageDetails.getMessageType())){
			
			imgStatus.setImageResource(R.drawable.blank);
			imgStatus.setVisibility(View.VISIBLE);
			
			// "T" is the status SendImageMessage stores after a failed upload. It brings back the
			// retry control with the size and hides the icon. The chain below is separate, so "T"
			// leaves the icon blank.
			if("T".equals(messageDetails.getStatus())){
				holder.retryLayout.setVisibility(View.VISIBLE);
				if(messageDetails.getMessage().indexOf("SIZE=")!=-1){
					holder.imageSize.setText(messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("SIZE=")+5, messageDetails.getMessage().indexOf("#",messageDetails.getMessage().indexOf("SIZE=")+1)));
				}else{
					holder.imageSize.setText("");
				}
				imgStatus.setVisibility(View.GONE);
				
			}
			
			// "U" marks a transfer in progress, as set for auto-download above, and media rows
			// then show the progress bar instead of the icon. N, S, D and R select the initiate,
			// sent, delivered and read icons.
			if("U".equals(messageDetails.getStatus())){
				if(messageDetails.getMessage().startsWith(Constant.IMAGE_HASH) || messageDetails.getMessage().startsWith(Constant.VIDEO_HASH)){
					holder.progressBar.setVisibility(View.VISIBLE);
				}
				imgStatus.setVisibility(View.GONE);
				holder.retryLayout.setVisibility(View.GONE);	
			} else if("N".equals(messageDetails.getStatus())){
				imgStatus.setImageResource(R.drawable.initiate);
			} else if("S".equals(messageDetails.getStatus())){
				imgStatus.setImageResource(R.drawable.sent);

			} else if("D".equals(messageDetails.getStatus())){
				imgStatus.setImageResource(R.drawable.delivered);
			} else if("R".equals(messageDetails.getStatus())){
				imgStatus.setImageResource(R.drawable.read);
              }
		} else {
			imgStatus.setVisibility(View.GONE);
		}
		
		// Runs after the branches above, so the info text and sender label end up hidden on every
		// bubble row, whatever was set earlier.
		holder.txtInfo.setVisibility(View.GONE);
		holder.senderInfo.setVisibility(View.GONE);
		holder.senderInfoSpace.setVisibility(View.GONE);

		if (myMsg) {
			// Both cases use the same background, which replaces the one setAlignment chose.
			holder.contentWithBG.setBackgroundResource(R.drawable.info_message_bg_cont);
		} else {
			holder.contentWithBG.setBackgroundResource(R.drawable.info_message_bg_cont);
		}
		// A new listener is attached on each bind, so the closure captures this row's
		// messageDetails and holder rather than those of an earlier item.
		holder.retryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
			  // Own media is re-encoded from the local file and uploaded; received media is
			  // fetched again through ReadImageMessage.
			  if(messageDetails.isMe()){
					
					holder.retryLayout.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					
					if(Util.DEBUG)Log.i("send messages ","#"+messageDetails.getServerMessageId()+"#"+messageDetails.getMessageId());
					
					// The path lies between the first "#" and "#EXT". If the file no longer
					// decodes, nothing is sent and the progress bar stays visible.
					String myFile = messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#")+1, messageDetails.getMessage().indexOf("#EXT"));
					Bitmap bitmap=BitmapFactory.decodeFile(myFile);
					
					if(bitmap!=null){
					float x=bitmap.getWidth();
					float y=bitmap.getHeight();
					float x1 = 0,y1=0;
					// halve large images, capping the longer side at 1600
					if(x>y){
						
						// Landscape example: 4000 by 3000 halves to 2000, is capped at 1600, and
						// y1 = 0.75 * 1600 = 1200. An 800 by 600 image keeps its size.
						if(x>1000){
							x1=x/2;
						    x1 = x1>1600?1600:x1;
						    y1 =(y/x)*x1;
						}else{
							x1=x;
							y1=y;
						}
					}else{
						// Portrait or square example: 1200 by 2400 gives y1 = 1200 and x1 = 0.5 *
						// 1200 = 600. Square images also take this branch.
						if(y>1000){
							y1=y/2;
						    y1 = y1>1600?1600:y1;
						    x1 = (x/y)*y1;
						}else{
							x1=x;
							y1=y;
						}
					}
					
					if(Util.DEBUG){
						Log.i("x y", x+" "+y);
						Log.i("x1 y1", x1+" "+y1);
						
					}
					// The full image is encoded at x1 by y1 with 50 as the last argument, and the
					// thumbnail at 300 by 300 with 1. md5sum is taken over
					// ImageUtil.getEncodeImage of the original bitmap.
					ImageDetails imageDetails=ImageUtil.encodeImage(context, bitmap,myFile,(int)x1,(int)y1,50);
					
					String md5sum=Util.md5(ImageUtil.getEncodeImage(bitmap, myFile));
					
					imageDetails.getSize();
					
					String imageEncodeStr=imageDetails.getEncodingString();
					
					ImageDetails thumbnailDetails=ImageUtil.encodeImage(context, bitmap,myFile,300,300,1);
					
					String tumbImageText=thumbnailDetails.getEncodingString();
					
					// Takes everything after the last "."; a path without a dot yields the whole
					// path, since lastIndexOf returns -1.
					String extension=myFile.substring(myFile.lastIndexOf(".")+1);
					SendImageMessage imageMessage=new SendImageMessage();
					// The recipient comes from the fragment, and mode "1" makes SendImageMessage
					// first send only checksums, not the image or thumbnail.
					imageMessage.execute(messageFragment.callerPhoneNoStr,imageEncodeStr,messageDetails.getMessageId()+"",extension,tumbImageText,"1",md5sum);
					
					
			      }	
				}else{
					holder.retryLayout.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.VISIBLE);
					if(Util.DEBUG)Log.i("Read messages ","#"+messageDetails.getServerMessageId()+"#"+messageDetails.getMessageId()+"#"+messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("EXT=")+4, messageDetails.getMessage().indexOf("#",messageDetails.getMessage().indexOf("EXT=")))+" "+messageDetails.getMessage());
					ReadImageMessage readImageMessage = new ReadImageMessage();
					readImageMessage.execute(messageDetails.getServerMessageId(),messageDetails.getMessageId()+"",messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("EXT=")+4, messageDetails.getMessage().indexOf("#",messageDetails.getMessage().indexOf("EXT="))),messageDetails.getMessage());
					
				}
			}
		});
			
		holder.imageMessage.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				// Tapping media hands the item to the fragment for preview.
				messageFragment.openMediaPreview(messageDetails);
			}
		});
			
		}catch(Exception e){
			e.printStackTrace();
		}
	return convertView;
	}
	
	/**
	 * Child views found once in createViewHolder and stored as the row tag, so getView avoids
	 * repeated findViewById calls.
	 */
	private static class ViewHolder {
		public TextView txtMessage;
		public ImageView imageMessage;
		public ProgressBar progressBar;
		public TextView senderInfo;
		public Space senderInfoSpace;
		public FrameLayout contentBackground;
		public LinearLayout content;
		public LinearLayout contentWithBG;
		public Button loadButton;
		public TextView dateText;
		public LinearLayout info;
		public TextView txtInfo;
		public LinearLayout retryLayout;
		public TextView imageSize;
		public ImageView retryImage;
		
	}

	private ViewHolder createViewHolder(View v) {
		ViewHolder holder = new ViewHolder();
		holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
		// isSelectedMode is read only when the row is created; recycled rows keep the link
		// behavior chosen then.
		if(!messageFragment.isSelectedMode){
		   holder.txtMessage.setLinksClickable(true);
		   holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
		}else{
		   holder.txtMessage.setLinksClickable(false);
		}
		holder.imageMessage = (ImageView) v.findViewById(R.id.imageMessage);
		holder.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		holder.senderInfo = (TextView) v.findViewById(R.id.senderInfo);
		holder.senderInfoSpace = (Space) v.findViewById(R.id.senderInfoSpace);
		holder.contentBackground = (FrameLayout) v.findViewById(R.id.contentBackground);
		holder.content = (LinearLayout) v.findViewById(R.id.content);
		holder.contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
		holder.loadButton = (Button) v.findViewById(R.id.loadButton);
		holder.dateText = (TextView) v.findViewById(R.id.dateText);
		holder.info = (LinearLayout) v.findViewById(R.id.info);
		holder.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
		holder.retryLayout=(LinearLayout)v.findViewById(R.id.retryLayout);
		holder.imageSize=(TextView)v.findViewById(R.id.imageSize);
		holder.retryImage=(ImageView)v.findViewById(R.id.retryImage);
		
		return holder;
	}

	/**
	 * Own messages get in_message_bg and right gravity; others get out_message_bg and left
	 * gravity, on the bubble, text and info views.
	 */
	private void setAlignment(ViewHolder holder, boolean isMe) {
		if (isMe) {
			    holder.contentWithBG.setBackgroundResource(R.drawable.in_message_bg);
			     LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
			    layoutParams.gravity = Gravity.RIGHT;
			    holder.contentWithBG.setLayoutParams(layoutParams);

			    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
			     // addRule with 0 removes the opposite rule. A recycled row may still carry
			     // ALIGN_PARENT_LEFT from an incoming message, and with both rules set the content
			     // would stretch across the parent.
			     lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			    holder.content.setLayoutParams(lp);
			    layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
			    layoutParams.gravity = Gravity.RIGHT;
			    holder.txtMessage.setLayoutParams(layoutParams);

			    layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			    layoutParams.gravity = Gravity.RIGHT;
			    holder.txtInfo.setLayoutParams(layoutParams);
		   } else {
			    holder.contentWithBG.setBackgroundResource(R.drawable.out_message_bg);

			    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
			    layoutParams.gravity = Gravity.LEFT;
			    holder.contentWithBG.setLayoutParams(layoutParams);

			    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
			    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			    holder.content.setLayoutParams(lp);
		
			    layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
			    layoutParams.gravity = Gravity.LEFT;
			    holder.txtMessage.setLayoutParams(layoutParams);

			    layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			    layoutParams.gravity = Gravity.LEFT;
			    holder.txtInfo.setLayoutParams(layoutParams);
		  }
	}

	/**
	 * Both add methods only append to the shared list; the list view redraws only after
	 * notifyDataSetChanged is called.
	 */
	public void add(MessageDetails object) {
		chatMessages.add(object);
	}

	public void add(List<MessageDetails> messages) {
		chatMessages.addAll(messages);
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. It requires the folder path
	 * plus a trailing separator as prefix, so "/data/img2/a.jpg" does not count as inside
	 * "/data/img". It throws IOException when a canonical path cannot be built.
	 */
	private static boolean isInsideFolder(String folder, File file) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return file.getCanonicalPath().startsWith(prefix);
	}
	
	
/**
 * Downloads one media item. The params are the server message id, local message id, extension and
 * current message string. doInBackground only checks the disk and fetches; every file write and
 * database update happens in onPostExecute on the main thread.
 */
public class ReadImageMessage extends AsyncTask<String, Integer, String> {
		
		public String extension;
		public boolean isAlreadyExists = false;
		public String existingFilePath;
		public String message;
		public String messageId;
		
		@Override
		protected String doInBackground(String... params) {
			
			messageId = params[1];
			extension = params[2];
			message = params[3];
			// Only mp4 and 3gp count as video; any other extension is looked up in the image
			// folder. When FileUtil.getFile finds a name built from "-IMS", the server id and the
			// extension, the network call is skipped.
			if (extension.equals("mp4") || extension.equals("3gp")) {
				existingFilePath = FileUtil.getFile(Util.VIDEO_PATH, "-IMS" + params[0] + "." + extension);
				if (existingFilePath != null) {
					isAlreadyExists = true;
				}
				
			} else {
				existingFilePath = FileUtil.getFile(Util.IMAGE_PATH, "-IMS" + params[0] + "." + extension);
				if (existingFilePath != null) {
					isAlreadyExists = true;
				}
			}
			Log.d("file details ", ""+existingFilePath + " " + isAlreadyExists);
			if (!isAlreadyExists) {
				return Util.getPicMessage(context, params[0]);
			} else {
				return null;
			}
			
			
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Reloaded from the database by local id; a deleted message ends the task without a
			// refresh.
			MessageDetails msg = databaseHelper.getMessageDetails(Long.valueOf(messageId));
			if (msg == null) {
				return;
			}
			// Already on disk: the message is rewritten to point at the existing file. Video keeps
			// the "#EXT=" part of the old string up to its last "#". Images rebuild EXT and SIZE
			// and get a fresh 300 by 300 thumbnail.
			if (isAlreadyExists) {
				
				if (extension.equals("mp4") || extension.equals("3gp")) {
					msg.setMessage(Constant.VIDEO_HASH+existingFilePath + message.substring(message.indexOf("#EXT="), message.lastIndexOf("#")));
					databaseHelper.updateMessage(msg);
					
				} else {
					Bitmap bitmap = BitmapFactory.decodeFile(existingFilePath);
					File file = new File(existingFilePath);
					
					long length = file.length();
					
					// Whole kilobytes, truncated: 150000 bytes gives 146.
					int sizeInKb = (int) (length / 1024);
					msg.setMessage(Constant.IMAGE_HASH + existingFilePath + "#EXT=" + extension + "#SIZE=" + sizeInKb + " KB#" + ImageUtil.getEncodedThumbal(context, bitmap, existingFilePath, 300, 300, ""));
					databaseHelper.updateMessage(msg);
				}
				
				messageFragment.refreshMessage();
				return;
		    }
			
			
			// These replies count as failure, and the task returns without touching the record or
			// refreshing.
			if (messageId == null || result == null || result.equals("Unable to send") || result.equals("") || result.equals("Unable to send (Error)") || result.equals("Unable to connect")) 
			{
				return;
			}
			
			if (extension.equals("mp4") || extension.equals("3gp")) {
				// The name joins "VID", the local id and the server id. For example, local 7,
				// server 901 and mp4 give VIDEO_PATH + "VID-7-IMS901.mp4", which ends with the
				// "-IMS901.mp4" text doInBackground looks for.
				String newPicFile = Util.VIDEO_PATH+"VID" + "-" +msg.getMessageId()+"-IMS"+msg.getServerMessageId()+"."+ extension;
				
				try {
					File file = new File(newPicFile);
					// Checked before the stream opens. A failure throws into the catch, so nothing
					// is written and the message stays as it was.
					if (!isInsideFolder(Util.VIDEO_PATH, file)) {
						throw new IOException("Invalid file name: " + newPicFile);
					}
					OutputStream imageFileOS = new FileOutputStream(file);
					// The reply body is the file's bytes in URL-safe Base64.
					byte[] decodedString = Base64.decode(result.getBytes(), Base64.URL_SAFE);
					int fileSizeInKB = 0; 
					
					if (decodedString != null) {
						imageFileOS.write(decodedString);
						imageFileOS.close();
						imageFileOS.flush();
						long length = file.length();
						fileSizeInKB = (int) (length / 1024);
						msg.setMessage(Constant.VIDEO_HASH + newPicFile + message.substring(message.indexOf("#EXT="), message.lastIndexOf("#")));
						databaseHelper.updateMessage(msg);
					}
					
					if (Util.DEBUG) Log.i("Message Details ", "saved "+ newPicFile + " " + fileSizeInKB);
					
				}catch(Exception ex){ 
					ex.printStackTrace();
				}
			
				
			}else {
				if (msg!=null)	
				{
				  if(Util.DEBUG)Log.i("Message Details ",""+msg.getStatus()+"#"+msg.getMessageId()+"#"+msg.getToNo()+"#"+result.trim().replace("MHBS~", "")+"#");
				
				// Images are always saved under a .jpg name, while the EXT field keeps the
				// extension from the message.
				String newPicFile = Util.IMAGE_PATH+"IMG" + "-" +msg.getMessageId()+"-IMS"+msg.getServerMessageId()+".jpg";
				try {
					File file = new File(newPicFile);
					if (!isInsideFolder(Util.IMAGE_PATH, file)) {
						throw new IOException("Invalid file name: " + newPicFile);
					}
					OutputStream imageFileOS = new FileOutputStream(file);
					
					byte[] decodedString = Base64.decode(result.getBytes(), Base64.URL_SAFE);
					
					if (decodedString != null) {
						imageFileOS.write(decodedString);
						imageFileOS.close();
						imageFileOS.flush();
						long length = file.length();
						int sizeInKb = (int) (length / 1024);
						
						
						Bitmap bitmap = BitmapFactory.decodeFile(newPicFile);
						msg.setMessage(Constant.IMAGE_HASH + newPicFile + "#EXT=" + extension + "#SIZE=" + sizeInKb + " KB#" + ImageUtil.getEncodedThumbal(context, bitmap, newPicFile, 300, 300, ""));
						databaseHelper.updateMessage(msg);
					}
					
				} catch (Exception ex) {
				}
				}
			
			}
			
			// Reached after either save path, including when saving failed, so the list redraws
			// either way.
			messageFragment.refreshMessage();
		}
		  
	  }
	
	/**
	 * Uploads one image or video. The params are recipient, Base64 image, local message id,
	 * extension, Base64 thumbnail, mode and a checksum. Mode "1" passes no image or thumbnail,
	 * only the md5 of params[1] combined with params[6]. Any other mode sends the image,
	 * extension, thumbnail and md5.
	 */
	public class SendImageMessage extends AsyncTask<String, Integer, String> {
		
		public String to;
		
		public String img;
		
		public String messageId;
		
		public String extension;
		public String tumbImageText;
		
		@Override
		protected String doInBackground(String... params) {
			to = params[0];
			img = params[1];
			messageId = params[2];
			extension = params[3];
			tumbImageText = params[4];
			
			String md5sum = Util.md5(params[1]);
	
			if (params[5].equals("1")) {
				return Util.sendPicMessage(context, params[0], "", params[3], "", md5sum + "','" + params[6], "", "");
			} else
				return Util.sendPicMessage(context, params[0], params[1], params[3], params[4], md5sum, "", "");
			
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A reply starting with "MHBS" is success. The text after "MHBS~" becomes the server
			// id, a copy of the sent bytes is saved, and the message string is rewritten to point
			// to that copy.
			if (messageId != null && result != null && !result.equals("Unable to send") && !result.equals("") && !result.equals("Unable to send (Error)")  && result.startsWith("MHBS")) {
				MessageDetails msg = databaseHelper.getMessageDetails(Long.valueOf(messageId));
				if (msg != null) {
					msg.setStatus("S");
					msg.setServerMessageId(result.trim().replace("MHBS~", ""));
					
					String thumbnail=null;
					if (extension.equals("mp4") || extension.equals("3gp")) {
						// Sent copies go to a "Sent/" subfolder, which isInsideFolder accepts
						// because it lies below VIDEO_PATH.
						String newPicFile = Util.VIDEO_PATH+"Sent/VID" + "-" +msg.getMessageId()+"-IMS"+msg.getServerMessageId()+"."+ extension;
						try {
							File file = new File(newPicFile);
							if (!isInsideFolder(Util.VIDEO_PATH, file)) {
								throw new IOException("Invalid file name: " + newPicFile);
							}
							OutputStream imageFileOS = new FileOutputStream(file);
							
							byte[] decodedString = Base64.decode(img.getBytes(), Base64.URL_SAFE);
							
							if (decodedString != null) {
								imageFileOS.write(decodedString);
								imageFileOS.close();
								imageFileOS.flush();
								long length = file.length();
								int sizeInKb = (int) (length / 1024);
								// EXT comes from the new file name, lowercased, after its last
								// "."; the thumbnail made before sending is reused.
								msg.setMessage(Constant.VIDEO_HASH + newPicFile + "#EXT=" + newPicFile.toLowerCase().substring(newPicFile.toLowerCase().lastIndexOf(".")+1) + "#SIZE="+sizeInKb+" KB#" + tumbImageText);
								databaseHelper.updateMessage(msg);
							}
							
						}catch(Exception ex){
							ex.printStackTrace();
						}
					} else {
						String newPicFile = Util.IMAGE_PATH+"Sent/IMG" + "-" +msg.getMessageId()+"-IMS"+msg.getServerMessageId()+"." + extension;
						try {
							File file = new File(newPicFile);
							if (!isInsideFolder(Util.IMAGE_PATH, file)) {
								throw new IOException("Invalid file name: " + newPicFile);
							}
							OutputStream imageFileOS = new FileOutputStream(file);
							
							byte[] decodedString = Base64.decode(img.getBytes(), Base64.URL_SAFE);
							
							if (decodedString != null) {
								imageFileOS.write(decodedString);
								imageFileOS.flush();
								imageFileOS.close();
								long length = file.length();
								int sizeInKb = (int) (length / 1024);
								
								
								Bitmap bitmap = BitmapFactory.decodeFile(newPicFile);
								// Images get a fresh 300 by 300 thumbnail from the saved copy.
								thumbnail= ImageUtil.getEncodedThumbal(context, bitmap, newPicFile, 300, 300, "");
								msg.setMessage(Constant.IMAGE_HASH + newPicFile + "#EXT=" + newPicFile.toLowerCase().substring(newPicFile.toLowerCase().lastIndexOf(".")+1) + "#SIZE="+sizeInKb+" KB#" + thumbnail);
								databaseHelper.updateMessage(msg);
							}
							
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					// Saves status S and the server id even when writing the copy failed.
					databaseHelper.updateMessageDetails(msg);
				
					messageFragment.refreshMessage();
				
				}
			} else {
				
				// An "MKNF" reply starts a second task in mode "2", which carries the full image
				// and thumbnail.
				if (messageId != null && result != null && !result.equals("Unable to send") && !result.equals("") && !result.equals("Unable to send (Error)") && result.startsWith("MKNF")) {
					
					new SendImageMessage().execute(to, img, messageId, extension, tumbImageText, "2", "");
					
					
				} else if (messageId != null) {
					
					// Any other reply marks the message "T", which getView shows as the retry
					// control with the size.
					MessageDetails msg = databaseHelper.getMessageDetails(Long.valueOf(messageId));
					if (msg != null) {
						msg.setStatus("T");
							
						databaseHelper.updateMessageDetails(msg);
						messageFragment.refreshMessage();
					}
				}
			}
		}
		
	}
	
}
