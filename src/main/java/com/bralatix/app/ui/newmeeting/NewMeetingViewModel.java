/*
 * Keeps a single placeholder string in LiveData, set once in the constructor; getText returns it
 * as read-only LiveData for observers to watch.
 */
package com.bralatix.app.ui.newmeeting;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class NewMeetingViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public NewMeetingViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is gallery fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
