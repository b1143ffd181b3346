package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class AddWordNoteResp implements Serializable {
    /**
     * status : FA1011
     * message : word already in the note
     */

    private String status;
    private String message;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
