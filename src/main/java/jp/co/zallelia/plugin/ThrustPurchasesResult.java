/*
 * Listener passed to queryPurchasesAsync that keeps the billing result and purchase list.
 * QueryPurchase polls isQueryResponse until the callback has filled both.
 */
package jp.co.zallelia.plugin;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public class ThrustPurchasesResult implements PurchasesResponseListener {
    /**
     * volatile, and set last in the callback, so the polling thread that sees true also sees both
     * other fields written.
     */
    volatile boolean m_is_query_response;
    BillingResult m_billing_result;
    List<Purchase> m_purchase_list;

    public ThrustPurchasesResult() {
    }

    public boolean isQueryResponse() {
        return m_is_query_response;
    }
    public BillingResult getBillingResult() {
        return m_billing_result;
    }
    public List<Purchase> getPurchasesList() {
        return m_purchase_list;
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchasesList) {
        m_billing_result = billingResult;
        m_purchase_list = purchasesList;
        m_is_query_response = true;
    }
}
