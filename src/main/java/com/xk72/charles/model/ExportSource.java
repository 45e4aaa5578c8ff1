package com.xk72.charles.model;

import java.util.List;

/**
 * What an export reads: transactions, in order.
 */
public interface ExportSource {
   /**
    * Exporters write the transactions in this order.
    */
   List<Transaction> getTransactions();
}
