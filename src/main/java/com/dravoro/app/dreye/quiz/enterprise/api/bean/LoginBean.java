/*
 * Builds a login request from seven string fields: company code, user name, password, hardware,
 * function code, platform and device info. Each field is set through its own setter.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class LoginBean implements Serializable {
    /**
     * company_code
     * username
     * password
     * hardware=>"10",
     * function_code="app",
     * platform="ios",
     * device_info=>$_SERVER["HTTP_USER_AGENT"],
     */

    private String company_code;
    /**
     * Setters store values as given; nothing here checks for null or blank input, and no getters
     * exist to read the values back.
     */
    private String username;
    private String password;

    private String hardware;
    private String function_code;
    private String platform;
    private String device_info;

    public void setCompanyCode(String s) {
        company_code = s;
    }

    public void setUserName(String s) {
        username = s;
    }

    public void setPassWord(String s) {
        password = s;
    }


    public void setHardware(String s) {
        hardware = s;
    }

    public void setFunctionCode(String s) {
        function_code = s;
    }

    public void setPlatform(String s) {
        platform = s;
    }

    public void setDeviceInfo(String s) {
        device_info = s;
    }
}
