/*
 * Holds one LiveData string, set once when the ViewModel is built, and exposes it read-only
 * through getText.
 */
package com.galvofen.couriers.ui.orders_active;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class OrdersActiveViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public OrdersActiveViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is dashboard fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
