/*
 * Shows a title-less, cancelable dialog for one caller with the caller's name, a picture and three
 * tap targets. The info and messages buttons each ask Util for an intent built from the message
 * details, start it only when one is returned, and then close the dialog. Tapping the picture
 * opens PreviewMediaMessages with the stored picture path and the caller's number, name and type.
 * The activity argument is cast to Activity wherever it is used, so it must be an Activity
 * instance.
 */
package com.bralatix.app.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.util.Util;
import com.bralatix.app.viewer.PreviewMediaMessages;

import java.io.File;

public class ContactDialog {

	public void showDialog(final Context context,final Object activity,final CallerDetails callerDetails,final MessageDetails messageDetails) {
		// The dialog is tied to the passed activity rather than to context, which is only handed
		// to the Util intent builders.
		final Dialog dialog = new Dialog((Activity)activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.contact_dialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		TextView tv = (TextView)dialog.findViewById(R.id.contactName);
		tv.setText(callerDetails.getCallerName());
		
		final ImageButton info =(ImageButton) dialog.findViewById(R.id.info);
		info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = Util.addCaller2(context,messageDetails,activity);
				if(intent != null)
					((Activity) activity).startActivity(intent);
				dialog.dismiss();
			}
		});
		final ImageButton ims =(ImageButton) dialog.findViewById(R.id.ims);
		ims.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent =  Util.viewMessages(context,messageDetails,activity);
				if(intent != null)
					((Activity)activity).startActivity(intent);
				dialog.dismiss();
			}
		});
		
		ImageView contactImage = (ImageView)dialog.findViewById(R.id.contactImage);
		// The file name drops the first character of the number, so a number such as #12345678901
		// maps to 12345678901.jpg under Util.PROFILE_PIC_PATH.
		final String picturePath = Util.PROFILE_PIC_PATH + callerDetails.getCallerPhoneNo().substring(1)+".jpg";
		Bitmap bmp=null;		
		// Pictures are tried in order: the file on disk, then the Base64 picture stored on the
		// caller, then the person2 placeholder when that stored picture cannot be decoded.
		boolean fileExists  = new File(picturePath).exists();
		Bitmap bitmap =null;
		if(fileExists)
			bitmap = BitmapFactory.decodeFile(picturePath);
		
		if(bitmap != null)
			contactImage.setImageBitmap(bitmap);
		else
		{
			if(callerDetails.getCallerPic() != null)
			{
				// Decoding errors are swallowed, so a bad stored picture falls through to the
				// placeholder.
				try{	
					byte[] bytes = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
					if(bytes !=null)
						bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}catch(Exception e){}
				if(bmp !=null){
					contactImage.setImageBitmap(Util.getCroppedBitmap(bmp));
					contactImage.setImageBitmap(bmp);
				}else{
					contactImage.setImageResource(R.drawable.person2);
				}
			}
			
		}
		
		contactImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
					
					Intent intent = new Intent((Activity)activity,PreviewMediaMessages.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					Bundle bundle = new Bundle();
					// The preview receives this file path even when no file exists there.
					bundle.putString("message", picturePath);
					intent.putExtra("callerPhoneNoStr",callerDetails.getCallerPhoneNo());
		            intent.putExtra("callerName",callerDetails.getCallerName());
		            intent.putExtra("callerType", callerDetails.getCallerType());
		            bundle.putString("mediaInfo", "");
					intent.putExtras(bundle);
					((Activity)activity).startActivity(intent);
					
					dialog.dismiss();
			}
		});
		dialog.show();
	}
}
