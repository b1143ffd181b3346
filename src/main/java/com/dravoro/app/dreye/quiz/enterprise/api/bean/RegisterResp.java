/*
 * Registration response carrying an access token, a refresh token and that token's lifetime in
 * seconds. The snake_case fields match the JSON keys, while the getters use camel case.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class RegisterResp implements Serializable {
    /**
     * access_token : ...
     * refresh_token : ...
     * expires_in : 3600
     */

    private String access_token;
    private String refresh_token;
    private int expires_in;

    public String getAccessToken() {
        return access_token;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    /**
     * Seconds the access token stays valid.
     */
    public int getExpiresIn() {
        return expires_in;
    }
}
