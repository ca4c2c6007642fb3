package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.store.inapp.model.TransactionData;

import java.util.List;

/**
 * Progress of KioskKitController.restoreInAppTransactions (on the main thread).
 */
public interface KioskKitRestoreTransactionsListener {

    /**
     * The store gave back these transactions (empty list on a store error).
     */
    void onAllTransactionsRetrieved(List<TransactionData> transactions, ConnectionError error);

    /**
     * The transaction at index (0-based) of count is being sent to the server.
     */
    void onTransactionRestoring(TransactionData transaction, int index, int count);

    /**
     * The restore ended: NoError, NoTransactionsToRestore or the first error met.
     */
    void onAllTransactionsRestored(ConnectionError error);
}
