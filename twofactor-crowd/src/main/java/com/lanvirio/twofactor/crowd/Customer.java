/*
 * Plain holder of the four values from the customer server's answer. They are set once in the
 * constructor and only read through getters. The id is a boxed Long and may be null.
 */
package com.lanvirio.twofactor.crowd;

/**
 * The customer account that the vendor's customer server returns for an admin's e-mail and
 * password. Its id, e-mail, API key and token key are stored in the plugin settings.
 */
public class Customer {

    private Long customerId;
    private String email;
    private String apiKey;
    private String tokenKey;

    public Customer(Long customerId, String email, String apiKey, String tokenKey) {
        this.customerId = customerId;
        this.email = email;
        this.apiKey = apiKey;
        this.tokenKey = tokenKey;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public String getEmail() {
        return email;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getTokenKey() {
        return tokenKey;
    }
}
