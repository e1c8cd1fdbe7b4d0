package com.prirovan.connector.sdk.datamodel.parameter;

/**
 * Body of a user registration; date_of_birth in epoch milliseconds.
 */
public class RegisterUserParameterInfo {

    private String username;
    private String password;
    private String title;
    private String gender;
    private String postal_code;
    private String country;
    private String language;
    private Long date_of_birth;
    private String origin;

    public RegisterUserParameterInfo(String username, String password, String title, String gender, String postal_code, String country, String language, Long date_of_birth, String origin) {
        this.username = username;
        this.password = password;
        this.title = title;
        this.gender = gender;
        this.postal_code = postal_code;
        this.country = country;
        this.language = language;
        this.date_of_birth = date_of_birth;
        this.origin = origin;
    }
}
