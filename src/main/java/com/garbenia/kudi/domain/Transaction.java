package com.garbenia.kudi.domain;

import lombok.Data;

import java.util.List;

@Data
public class Transaction {
    private Long id;
    /**
     * Account numbers, as createAccount returns them, not user ids.
     */
    private Long from;
    private Long to;
    private double amount;
    private Event event;
    private State state;

    /**
     * One transfer from one account to another.
     */
    @Data
    public static class SimpleRequest{
        private Long from;
        private Long to;
        private double amount;
    }

    @Data
    public static class BatchRequest{
        private List<SimpleRequest> transactions;
    }

    /**
     * The fields are primitives, so an unset filter reads as 0 rather than null.
     */
    @Data
    public static class Query{
        /**
         * account matches either end of a transfer, while from and to each match one end only.
         */
        private long account;
        private Event event;
        private State state;
        private long from;
        private long to;
        private long limit;
        private long offset;
    }

    /**
     * SINGLE is made by one transfer, BATCH by a batch of them.
     */
    public static enum Event{
        SINGLE, BATCH
    }

    public static enum State{
        COMPLETED, FAILED
    }
}
