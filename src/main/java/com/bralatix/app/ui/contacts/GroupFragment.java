/*
 * Shows the fragment_join screen, where the join button is enabled only while the code field holds
 * exactly six characters. onCreateView builds the GroupViewModel and inflates the layout.
 * onActivityCreated then finds the field and button through the activity, starts the button
 * disabled in the paler color, and attaches a TextWatcher. On every edit, that watcher sets the
 * button's enabled state, clickable state and color together. onResume calls showActionBar(true)
 * on the host, which must be a MainActivity.
 */
package com.bralatix.app.ui.contacts;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.dao.DatabaseHelper;

public class GroupFragment extends Fragment {


    DatabaseHelper databaseHelper;
    private GroupViewModel orderViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        orderViewModel = ViewModelProviders.of(this).get(GroupViewModel.class);

        return inflater.inflate(R.layout.fragment_join, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        joinCode =getActivity().findViewById(R.id.joinCode);
        joinBtn  =getActivity().findViewById(R.id.joinBtn);

        joinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Starts disabled to match an empty field, because the watcher only runs once the text
        // changes.
        joinBtn.setEnabled(false);

        joinBtn.setBackgroundColor(Color.parseColor("#52AFBD"));
        joinBtn.setClickable(false);
        joinCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length is checked on every change. Typing the sixth character enables the
                // button, a seventh disables it again, and deleting back to six re-enables it.
                if(joinCode.getText().length()==6){
                    joinBtn.setEnabled(true);
                    joinBtn.setClickable(true);
                    joinBtn.setBackgroundColor(Color.parseColor("#00B8D4"));
                }else{
                    joinBtn.setEnabled(false);
                    joinBtn.setClickable(false);
                    joinBtn.setBackgroundColor(Color.parseColor("#52AFBD"));
                }

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        databaseHelper = new DatabaseHelper(getActivity());

        loadData(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).showActionBar(true);
    }

    private void loadData(Activity activity) {


    }

    EditText joinCode;
    Button joinBtn;


}
