/*
 * Returns the access token from a refresh reply, or null if absent.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class RefreshResp implements Serializable {

    private String access_token;

    public String getAccessToken() {
        return access_token;
    }

}
