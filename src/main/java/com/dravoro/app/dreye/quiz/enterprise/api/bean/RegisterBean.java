/*
 * Builds a registration request from a device serial, a client id and a client secret; each setter
 * stores its value as given.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class RegisterBean implements Serializable {

    private String DeviceSN;
    private String ClientID;
    private String ClientSecret;

    public void setClientID(String s) {
        ClientID = s;
    }

    public void setClientSecret(String s) {
        ClientSecret = s;
    }

    public void setDeviceSN(String s) {
        DeviceSN = s;
    }
}
