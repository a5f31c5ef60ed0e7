/*
 * Reports whether the batch source receipt ledger is healthy and whether any receipt is
 * unresolved.
 */
package com.zaldavo.ae2craftingoptimizer.api.batch.v2;

public interface BatchSourceReceiptStore {
    boolean aco$isBatchSourceReceiptLedgerHealthy();

    boolean aco$hasAnyUnresolvedBatchSourceReceipt();
}
