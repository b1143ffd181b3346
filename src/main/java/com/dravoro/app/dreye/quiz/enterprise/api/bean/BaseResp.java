/*
 * Holds a response message that can only be read; nothing in this class sets it.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class BaseResp implements Serializable {
    private String message;

    public String getMessage() {
        return message;
    }
}
