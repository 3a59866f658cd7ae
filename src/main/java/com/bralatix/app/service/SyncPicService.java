/*
 * Pulls profile pictures in the background when started with REQUEST_STRING set to
 * PULL_PROFILE_PIC and a connection is available. IntentService handles each start intent in turn
 * on one worker thread.
 */
package com.bralatix.app.service;

import android.app.IntentService;
import android.content.Intent;

import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.ConnectionUtil;
import com.bralatix.app.util.ContactUtil;

public class SyncPicService extends IntentService {
	
	public static final String REQUEST_STRING = "REQUEST_STRING";
	public static final String REQUEST_INSTANCE = "REQUEST_INSTANCE";

	private DatabaseHelper databaseHelper;

	public SyncPicService() {
		super("SyncPicService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			if (ConnectionUtil.isConnected(this)){
				String REQUEST_STR = intent.getStringExtra(REQUEST_STRING);
				
				// A new DatabaseHelper is created for each intent and passed to pullProfilePic.
				databaseHelper = new DatabaseHelper(getApplicationContext());

				if ("PULL_PROFILE_DTLS".equals(REQUEST_STR)){
				} else if ("PULL_PROFILE_PIC".equals(REQUEST_STR)){
					ContactUtil.pullProfilePic(getApplicationContext(), databaseHelper);
				}	
			}	
		} catch (Exception e) {
		}
	}	
}
