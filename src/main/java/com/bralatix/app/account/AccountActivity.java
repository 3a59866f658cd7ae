/*
 * Shows the stored IMS number and, on a button tap, registers or updates an Android account for
 * it. onCreate reads the number through DatabaseHelper. If no number is stored, it hands off to
 * WelcomeActivity and finishes. Otherwise onClick builds a result Intent holding the account name,
 * type, token and password. finishLogin then either adds the account or resets its password,
 * stores the token, and returns the extras to the AccountManager caller.
 */
package com.bralatix.app.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralatix.app.R;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

public class AccountActivity extends AccountAuthenticatorActivity implements
		View.OnClickListener {

	AccountManager mAccountManager;
	TextView imsNO;
	Button authenticate;
	DatabaseHelper databaseHelper;
	String mAccountName;
	String mAccountType;
	String mAuthType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		mAccountManager = AccountManager.get(this.getBaseContext());

		imsNO = (TextView) findViewById(R.id.imsNo);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		authenticate = (Button) findViewById(R.id.register);
		authenticate.setOnClickListener(this);

		mAccountName = getIntent().getStringExtra("ARG_ACCOUNT_NAME");
		mAccountType = getIntent().getStringExtra("ARG_ACCOUNT_TYPE");
		// Token type under which finishLogin stores the auth token through setAuthToken.
		mAuthType = "IMS_ACCOUNT";

		// A null value means no IMS number has been registered yet, so the user is sent to
		// WelcomeActivity and this screen closes instead of showing an empty account.
		if (databaseHelper.getPropertyValue(Constant.IMS_NO_KEY)==null) {
			Intent intent = new Intent(AccountActivity.this,
					WelcomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle extras = new Bundle();
			extras.putString("source", "ACCOUNT");
			// The shared Util flag is set before the launch, so it is already in place when
			// WelcomeActivity starts.
			Util.IS_ACCOUNT_REGISTRATION = true;
			intent.putExtras(extras);
			startActivity(intent);
			finish();
		} else {
			imsNO.setText(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
		}
	}

	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		android.app.ActionBar actionBar = getActionBar();
		actionBar.setIcon(R.drawable.imsn64);
		actionBar.setDisplayHomeAsUpEnabled(false);
	}

	private void finishLogin(Intent intent) {

    String accountPassword = intent
        .getStringExtra("PARAM_USER_PASS");
    // The account name comes from the displayed IMS number, as the KEY_ACCOUNT_NAME extra does.
    final Account account = new Account(imsNO.getText().toString(),intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
    String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);
    // The flag comes from the Intent that launched this activity, not from the result Intent. When
    // it is absent, the default false takes the password-update path.
    if (getIntent().getBooleanExtra("ARG_IS_ADDING_NEW_ACCOUNT", false)) {

      // Creating the account on the device
      mAccountManager.addAccountExplicitly(account, accountPassword, null);
      // Removing the account from the device then wipes the local data.
      mAccountManager.addOnAccountsUpdatedListener(new AccountsUpdateListener(getApplicationContext()), null, false);
    } else {
      mAccountManager.setPassword(account, accountPassword);
    }
    // Setting the auth token we got
    mAccountManager.setAuthToken(account, mAuthType, authToken);
    // This bundle reaches the authenticator response only when the activity finishes, which is why
    // onClick calls finish after this method.
    setAccountAuthenticatorResult(intent.getExtras());
    setResult(RESULT_OK, intent);

  }
	@Override
	public void onClick(View v) {
		if (v == authenticate) {
			Intent res = new Intent();
			res.putExtra(AccountManager.KEY_ACCOUNT_NAME, imsNO.getText().toString());
			res.putExtra(AccountManager.KEY_ACCOUNT_TYPE, Util.IMS_ACCOUNT_TYPE);
			res.putExtra(AccountManager.KEY_AUTHTOKEN, "AUTH_TOKEN_PLACEHOLDER");
			res.putExtra("PARAM_USER_PASS", "PASSWORD_PLACEHOLDER");
			// finishLogin must run before finish so that the authenticator result and RESULT_OK
			// are set while the activity is still open.
			finishLogin(res);
			finish();
		}
	}

}
