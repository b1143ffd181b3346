/*
 * Request payload of three strings, platform, hardware and function_code, set through setters;
 * there are no getters, so nothing here reads them back.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class UnbindBean implements Serializable{
//    platform
//    hardware
//    function_code

    private String platform;
    private String hardware;
    private String function_code;

    public void setHardware(String hardware) {
        this.hardware = hardware;
    }

    public void setFunctionCode(String functionCode) {
        this.function_code = functionCode;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }
}
