/*
 * Lists repeat periods, each paired with a one-character code returned by id().
 */
package com.garbenia.kudi.domain;

public enum Period {
    DAY('D'),
    WEEK('W'),
    MONTH('M'),
    YEAR('Y');

    private final char _id;

    private Period(char id){
        this._id = id;
    }

    public char id(){
        return this._id;
    }
}
