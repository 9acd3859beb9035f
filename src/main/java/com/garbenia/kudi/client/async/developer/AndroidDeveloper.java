/*
 * Demonstrates the asynchronous client by pointing a Kudi instance at a local base URL, then
 * issuing three requests: exchange rates, a 24.3 EUR to GBP conversion, and a filtered transaction
 * list through a session. Each result reaches the program only through its Callback, where
 * onSuccess prints it and onFailure does nothing, so errors produce no output.
 */
package com.garbenia.kudi.client.async.developer;

import com.garbenia.kudi.client.async.Callback;
import com.garbenia.kudi.client.async.Kudi;
import com.garbenia.kudi.domain.Currency;
import com.garbenia.kudi.domain.Transaction;

import java.util.List;
import java.util.Map;

public class AndroidDeveloper {
    public static void main(String[] args) {
        Kudi kudi = Kudi.newInstance("http://localhost:8080/wallet/api/v1");
        // The session from "877" is used only for the transaction query, while rates and
        // conversion go straight through the client.
        final Kudi.Session session = kudi.getSession("877");
        kudi.getExchangeRates(new Callback<Map>() {
            @Override
            public void onFailure(String message, int statusCode) {

            }

            @Override
            public void onSuccess(Map response) {
                System.out.println(response);
            }
        });

        kudi.convertCurrency(24.3, Currency.EUR, Currency.GBP, new Callback<Double>() {
            @Override
            public void onFailure(String message, int statusCode) {

            }

            @Override
            public void onSuccess(Double response) {
                System.out.println(response);
            }
        });

        Transaction.Query query = new Transaction.Query();
        // This value exceeds int's maximum of 2147483647, so the long suffix is required for it to
        // compile.
        query.setAccount(12345432323234343l);
        query.setTo(1435245l);
        session.viewTransactionList(query, new Callback<List<Transaction>>() {
            @Override
            public void onFailure(String message, int statusCode) {

            }

            @Override
            public void onSuccess(List<Transaction> response) {
                System.out.println(response);
            }
        });

    }
}
