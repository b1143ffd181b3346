/*
 * Registration request body holding an email and a password, both set by the caller; it has
 * setters only, no getters.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class DreyeRegisterBean implements Serializable {
    /**
     * email : user@example.com
     * password : secret
     */

    private String email;
    private String password;

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
