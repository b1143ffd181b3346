/*
 * Holds a successful login reply with read-only fields: access and refresh tokens, company code
 * and name, an account-active flag and two user ids.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class LoginResp implements Serializable {
    /**
     * company : GF
     * user_id : 19
     * dreye_user_id : 100005
     */

    private String access_token;
    private String refresh_token;
    private String company;
    private String company_name;
    /**
     * A primitive boolean, so a missing flag reads as false.
     */
    private boolean dreye_user_active;
    /**
     * Both ids are Strings, so the numeric-looking sample values are kept as text.
     */
    private String user_id;
    private String dreye_user_id;

    public String getAccessToken() {
        return access_token;
    }

    public String getCompany() {
        return company;
    }

    public String getCompanyName() {
        return company_name;
    }

    public String getRefreshToken() {
        return refresh_token;
    }

    public boolean getDreyeUserActive() {
        return dreye_user_active;
    }

    public String getUserId() {
        return user_id;
    }

    public String getDreyeUserId() {
        return dreye_user_id;
    }

}
