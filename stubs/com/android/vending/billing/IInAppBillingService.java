// Stand-in for com.android.vending.billing.IInAppBillingService (the Play in-app billing AIDL
// interface, not served by any registry here). There is no store to talk to: the stand-in answers
// as for a user who has bought nothing, and a purchase is never taken (getBuyIntent answers
// "billing unavailable", which the shop shows as an error). Only test code may answer otherwise, by
// putting its own implementation in Stub.replacement.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub implements IInAppBillingService {

        /** When not null, asInterface hands this out instead of the unpaid answers. */
        public static IInAppBillingService replacement = null;

        /** Robolectric connects the billing service with a null binder; any binder gets the same answers. */
        public static IInAppBillingService asInterface(IBinder obj) {
            IInAppBillingService service = replacement;
            return service != null ? service : new Unpaid();
        }

        private static final class Unpaid extends Stub {

            private static final int BILLING_RESPONSE_RESULT_OK = 0;
            private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return bundle;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return bundle;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return bundle;
            }
        }
    }
}
