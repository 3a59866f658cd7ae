/*
 * Builds the rows of a settings list for an ArrayAdapter, one setting_item view per SettingItems
 * entry. Each getView call inflates a new row, sets the title and subtitle, and then fills one of
 * two icon slots. The store-profile entry shows the saved profile status and picture, read through
 * DatabaseHelper, in the second slot. Every other entry shows a drawable resource in the first
 * slot. The constructor's list goes both to ArrayAdapter and to settingItems, which getView reads
 * by position.
 */
package com.bralatix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralatix.app.R;
import com.bralatix.app.bean.SettingItems;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import java.util.List;

public class SettingAdapter extends ArrayAdapter<SettingItems> {
    private DatabaseHelper databaseHelper;
    private Context context;
    private Activity activity;
    private List<SettingItems> settingItems;


    public SettingAdapter(Context context, Activity activity,DatabaseHelper databaseHelper, List<SettingItems> settingItems) {
        // ArrayAdapter takes its item count from this list, so getView positions stay within
        // settingItems.
        super(activity, R.layout.setting_item, settingItems);

        this.activity = activity;
        this.context = context;
        this.settingItems=settingItems;
        this.databaseHelper = databaseHelper;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Every call inflates a new row instead of reusing the view passed in, so nothing from an
        // earlier position carries over.
        view = inflater.inflate(R.layout.setting_item, null, true);
        TextView textViewTitle = view.findViewById(R.id.title);
        TextView textViewTitle2 = view.findViewById(R.id.title2);
        ImageView imageView = view.findViewById(R.id.icon);
        ImageView imageView1 = view.findViewById(R.id.icon1);
        TextView textViewDesc = view.findViewById(R.id.subtitle);
        textViewTitle.setText(settingItems.get(position).getSettingName());
        textViewDesc.setText(settingItems.get(position).getSettingIsParent());
        // Only the entry whose type id equals STORE_PROFILE_KEY takes the profile branch.
        if(settingItems.get(position).getSettingTypeId()== Constant.STORE_PROFILE_KEY) {
            // A new helper built on the activity replaces the one given to the constructor each
            // time this row is built.
            databaseHelper = new DatabaseHelper(activity);
            String profilePic = databaseHelper.getPropertyValue(Constant.PROFILE_PIC);
            String profileStatus = databaseHelper.getPropertyValue(Constant.PROFILE_STATUS);
            // A status longer than 30 characters is cut to its first 30 characters plus "..", so
            // 35 characters become 32. A null status, or one of 30 or fewer characters, goes to
            // setText unchanged.
            if(profileStatus != null && profileStatus.length() > 30){
                textViewTitle2.setText(profileStatus.substring(0,30)+"..");
            }else{
                textViewTitle2.setText(profileStatus);
            }
            textViewTitle2.setVisibility(View.VISIBLE);
            // A null or empty picture value falls back to the entry's drawable.
            if(profilePic != null && !profilePic.equals("")){
                try {
                    // The stored picture is Base64 text in the URL-safe alphabet. Malformed text
                    // makes decode throw IllegalArgumentException, which the catch logs so the row
                    // still renders without a picture.
                    byte[] decodedString = Base64.decode(profilePic.getBytes(), Base64.URL_SAFE);
                    if(decodedString != null) {
                        Bitmap decoded = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        // If the bytes are not an image, decodeByteArray returns null, and that
                        // null is what getCroppedBitmap receives.
                        imageView1.setImageBitmap(Util.getCroppedBitmap(decoded));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }else {
                // getSettingId serves as a drawable resource id here and in the non-profile
                // branch.
                imageView1.setImageDrawable(activity.getResources().getDrawable(settingItems.get(position).getSettingId()));
            }
            // Only icon1 is visible for the profile row, so exactly one icon slot shows.
            imageView1.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        }else {
            imageView.setImageDrawable(activity.getResources().getDrawable(settingItems.get(position).getSettingId()));
        }

        return view;
    }
}
