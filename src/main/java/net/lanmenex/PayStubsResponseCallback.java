/*
 * Gson type token that keeps the generic type JSonResult<List<PayStub>> for the pay stub list
 * reply, and also holds the calling activity.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.List;

import net.lanmenex.common.bean.PayStub;
import net.lanmenex.common.json.JSonResult;

class PayStubsResponseCallback extends TypeToken<JSonResult<List<PayStub>>> {

    final PayStubsListActivity activity;

    PayStubsResponseCallback(PayStubsListActivity activity){
        this.activity = activity;
    }

}
