/*
 * Stores one string in a MutableLiveData, set once when constructed and handed out by getText as
 * LiveData, which gives observers no public setter.
 */
package com.bralatix.app.ui.contacts;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SelectContactViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public SelectContactViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is gallery fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
