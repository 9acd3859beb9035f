/*
 * Enumerates six ISO 4217 currency codes used by client conversion calls.
 */
package com.garbenia.kudi.domain;

public enum Currency {
    EUR,GBP,GHS,NGN,USD,ZAR
}
