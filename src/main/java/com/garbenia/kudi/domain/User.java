/*
 * Lombok data holder for a user's login email, password and mobile number.
 */
package com.garbenia.kudi.domain;

import lombok.Data;

@Data
public class User {
    private String email;
    private String password;
    private Long mobileNumber;
}
