/*
 * Holds a failed-login reply with a status and a message; only the status has a getter.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class LoginErrorResp implements Serializable {
    /**
     * status : error
     * message : 登入失敗，無效的密碼
     */

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }
}
