/*
 * Builds a token refresh request from a refresh token, client id, client secret and grant type;
 * the fields are write-only and start as null.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class RefreshToken implements Serializable {

    private String RefreshToken;
    private String ClientID;
    private String ClientSecret;
    private String GrantType;


    public void setClientID(String s) {
        ClientID = s;
    }

    public void setClientSecret(String s) {
        ClientSecret = s;
    }

    public void setGrantType(String s) {
        GrantType = s;
    }

    public void setRefreshToken(String s) {
        RefreshToken = s;
    }

}
