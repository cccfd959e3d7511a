/*
 * Holds one text LiveData, set to a fixed string when the view model is built, which getText
 * exposes read-only.
 */
package com.galvofen.couriers.ui.orders_free;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class OrdersFreeViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public OrdersFreeViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
