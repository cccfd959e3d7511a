/*
 * Holds a single LiveData string, assigned once in the constructor, and hands it out read-only
 * through getText.
 */
package com.galvofen.couriers.ui.orders_completed;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class OrdersCompletedViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public OrdersCompletedViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is notifications fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
