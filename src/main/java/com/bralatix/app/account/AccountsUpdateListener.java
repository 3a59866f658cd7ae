package com.bralatix.app.account;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;

import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Util;

/**
 * This class having the code for listen the account update if any account like
 * ims account removed.
 */

public class AccountsUpdateListener implements OnAccountsUpdateListener {

	Context context;

	public AccountsUpdateListener(Context context) {
		this.context = context;
	}

	@Override
	public void onAccountsUpdated(Account[] accounts) {

		// Stays null unless an account of the IMS type is still on the device.
		Account imsacc=null;
		for (Account account : accounts) {
			if (account.type.equals(Util.IMS_ACCOUNT_TYPE)){ 
				
				imsacc=account;
			}
		}
	
		// When the IMS account is gone, local data and cached credentials are wiped.
		if (imsacc==null){
			DatabaseHelper databaseHelper = new DatabaseHelper(context);
			databaseHelper.removeDb(context);
			Util.myPhoneNo="";
			Util.myCountryCode="";
			Util.imsPassword="";

		}

	}

}
