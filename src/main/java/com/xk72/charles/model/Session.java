/*
 * Keeps transactions in an ordered list, duplicates included; getTransactions hands back that same
 * list, so changes made through it change the session.
 */
package com.xk72.charles.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Transactions in the order they were added.
 */
public class Session implements ExportSource {
   private final List<Transaction> transactions = new ArrayList<>();

   public void addTransaction(Transaction transaction) {
      this.transactions.add(transaction);
   }

   @Override
   public List<Transaction> getTransactions() {
      return this.transactions;
   }
}
