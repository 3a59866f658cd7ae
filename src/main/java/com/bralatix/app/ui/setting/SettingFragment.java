/*
 * Shows the settings list and routes taps on it. onCreateView only inflates the layout.
 * onActivityCreated then finds the list through the host activity and builds eight rows, the first
 * labelled with the stored profile first name. It also attaches a click listener that picks an
 * action by comparing the tapped row's label. Sign Out asks for confirmation, then wipes the
 * database and the cached account values in Util and restarts at the welcome screen; the other
 * rows open their own activities. onResume refreshes the adapter when the profile row is present
 * and turns the host's action bar on.
 */
package com.bralatix.app.ui.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.account.ManageProfileActivity;
import com.bralatix.app.adapter.SettingAdapter;
import com.bralatix.app.bean.SettingItems;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.setting.AboutActivity;
import com.bralatix.app.setting.HelpActivity;
import com.bralatix.app.setting.MessageSettingActivity;
import com.bralatix.app.setting.SettingsActivityOld;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends Fragment {
    List<SettingItems> settingItems;
    ListView listView;
    SettingAdapter settingAdapter;
    SettingItems settingItem;
    DatabaseHelper databaseHelper;
    private Activity context;

    private SettingViewModel settingViewModel;

    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, so the same SettingViewModel instance is returned again after a
        // configuration change while the fragment lives.
        settingViewModel = ViewModelProviders.of(this).get(SettingViewModel.class);
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Every cast here and below assumes the host activity is MainActivity; any other host
        // fails with a ClassCastException.
        databaseHelper = new DatabaseHelper((MainActivity) getActivity());
        // Looked up through the activity rather than the fragment view; by this callback the
        // inflated fragment layout is already attached to the activity's view hierarchy.
        listView = (ListView) getActivity().findViewById(R.id.settingList);
        settingItems = new ArrayList<SettingItems>();
        // The profile row takes its label from the database and carries STORE_PROFILE_KEY as its
        // type id, which onResume searches for; the other rows use fixed labels and the shorter
        // constructor.
        settingItems.add(new SettingItems(R.drawable.account96, databaseHelper.getPropertyValue(Constant.PROFILE_FIRST_NAME), "",Constant.STORE_PROFILE_KEY));
        // These fixed labels are also the keys the click listener matches, so renaming one here
        // without changing the matching branch below leaves that row doing nothing when tapped.
        settingItems.add(new SettingItems(R.drawable.lock24, "Privacy", ""));
        settingItems.add(new SettingItems(R.drawable.bell24, "Notifications", ""));
        settingItems.add(new SettingItems(R.drawable.data24, "Storage", ""));
        settingItems.add(new SettingItems(R.drawable.messages, "Message", ""));
        settingItems.add(new SettingItems(R.drawable.help24, "Help", ""));
        settingItems.add(new SettingItems(R.drawable.about, "About", ""));
        settingItems.add(new SettingItems(R.drawable.exit24, "Sign Out", ""));
        settingAdapter = new SettingAdapter(getActivity(), (MainActivity) getActivity(), databaseHelper, settingItems);

        listView.setAdapter(settingAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
            {

                // Dispatch is by label text, tested in this order, and the profile branch comes
                // last; if the stored first name were, say, Help, tapping the profile row would
                // open HelpActivity.
                settingItem = (SettingItems)listView.getItemAtPosition(pos);

                // Nothing is removed until the user confirms in the dialog; only the no-argument
                // onOkPress callback does the sign-out work, and the boolean variant is left
                // empty.
                if("Sign Out".equals(settingItem.getSettingName())){
                    try {
                        IMSDialog imsDialog = new IMSDialog();
                        imsDialog.showDialog((MainActivity) getActivity(), (MainActivity) getActivity()
                                , R.drawable.exit24, "Are you sure to sign out?", new IMSCallBack.onOkPressListner() {

                                    @Override
                                    public void onOkPress() {
                                        /**
                                         * Clean DB and delete all records
                                         */
                                        databaseHelper.removeDb((MainActivity) getActivity());
                                        // After the stored data is removed, the static phone
                                        // number, country code and password held in Util are reset
                                        // to empty so later screens no longer see the old account.
                                        Util.myPhoneNo = "";
                                        Util.myCountryCode = "";
                                        Util.imsPassword = "";
                                        Intent intent = new Intent((MainActivity) getActivity(), WelcomeActivity.class);
                                        // NEW_TASK with CLEAR_TASK discards the existing task, so
                                        // the welcome screen starts fresh and Back cannot return
                                        // into the signed-out screens.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onOkPress(boolean b) {

                                    }
                                });
                    } catch (Exception e) {
                        // Errors while building or showing the dialog are logged and reported with
                        // a toast instead of crashing the list.
                        e.printStackTrace();

                        Toast.makeText((MainActivity) getActivity(), "Unable to clean", Toast.LENGTH_LONG).show();
                    }
                }
                else if ("Privacy".equals(settingItem.getSettingName())) {
                    // Privacy, Notifications and Storage all open the same SettingsActivityOld
                    // screen; their branches differ only in the label they match.
                    try {
                        Intent i = new Intent((MainActivity) getActivity(), SettingsActivityOld.class);
                        // With CLEAR_TOP, if an instance of the target is already in the task, the
                        // activities above it are closed first.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } catch (Exception e) {
                        // Every branch shows this same toast text when starting its activity
                        // throws.
                        Toast.makeText((MainActivity) getActivity(), "Unable to clean", Toast.LENGTH_LONG).show();
                    }
                }
                else if ("Notifications".equals(settingItem.getSettingName())) {
                    try {
                        Intent i = new Intent((MainActivity) getActivity(), SettingsActivityOld.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText((MainActivity) getActivity(), "Unable to clean", Toast.LENGTH_LONG).show();
                    }
                }
                else if ("Storage".equals(settingItem.getSettingName())) {
                    try {
                        Intent i = new Intent((MainActivity) getActivity(), SettingsActivityOld.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText((MainActivity) getActivity(), "Unable to clean", Toast.LENGTH_LONG).show();
                    }
                }
                else if ("Message".equals(settingItem.getSettingName())) {
                    try {
                        Intent i = new Intent((MainActivity) getActivity(), MessageSettingActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText((MainActivity) getActivity(), "Unable to clean", Toast.LENGTH_LONG).show();
                    }
                }
                else if ("About".equals(settingItem.getSettingName())) {
                    try {
                        Intent i = new Intent((MainActivity) getActivity(), AboutActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText((MainActivity) getActivity(), "Unable to clean", Toast.LENGTH_LONG).show();
                    }
                }
                else if ("Help".equals(settingItem.getSettingName())) {
                    try {
                        Intent i = new Intent((MainActivity) getActivity(), HelpActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    } catch (Exception e) {
                        Toast.makeText((MainActivity) getActivity(), "Unable to clean", Toast.LENGTH_LONG).show();
                    }
                }
                else if (databaseHelper.getPropertyValue(Constant.PROFILE_FIRST_NAME).equals(settingItem.getSettingName())) {
                    try {
                        Intent intent = new Intent((MainActivity) getActivity(), ManageProfileActivity.class);
                        // REORDER_TO_FRONT brings an existing ManageProfileActivity forward
                        // instead of creating another one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText((MainActivity) getActivity(), "Unable to clean", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // settingItems was filled in onActivityCreated, which runs before onResume; the adapter is
        // told to redraw once for each row tagged STORE_PROFILE_KEY, which is one row in the list
        // built above.
        for(SettingItems items: settingItems){
            if(items.getSettingTypeId() == Constant.STORE_PROFILE_KEY){
                settingAdapter.notifyDataSetChanged();
            }
        }

        // The host is again assumed to be MainActivity; its action bar is shown each time this
        // fragment resumes.
        MainActivity activity = (MainActivity)getActivity();
        activity.showActionBar(true);
    }

}
