package com.garbenia.kudi.domain;

import lombok.Data;

@Data
public class AccountType {
    private Long id;
    private String name;

    /**
     * Has no filters yet: viewAccountTypes takes one and sends nothing of it.
     */
    @Data
    public static class Query{
    }
}
