/*
 * Defines account data holders with Lombok @Data, which generates getters, setters, equals,
 * hashCode and toString. Besides the full account, there is a Query type carrying filter values, a
 * lighter View without type, metadata or state, and a State enum.
 */
package com.garbenia.kudi.domain;

import lombok.Data;

import java.util.Map;

@Data
public class Account {
    private String accountName;
    private Long accountNumber;
    private Long accountTypeId;
    private double previousBalance;
    private double currentBalance;
    private AccountType accountType;
    private Transaction lastTransaction;
    /**
     * Raw Map, so keys and values are untyped.
     */
    private Map metadata;
    private State state;

    @Data
    public static class Query{
        private long accountTypeId;
        private double minimumBalance;
    }

    @Data
    public static class View{
        private String accountName;
        private Long accountNumber;
        private Long accountTypeId;
        private double previousBalance;
        private double currentBalance;
    }

    /**
     * Each state keeps a one-character code returned by id(); for example, CLOSED yields 'X', not
     * 'C'.
     */
    public static enum State{
        ACTIVE('A'),
        SUSPENDED('S'),
        CLOSED('X');

        private final char _id;

        private State(char id){
            this._id = id;
        }

        public char id(){
            return this._id;
        }
    }

}
