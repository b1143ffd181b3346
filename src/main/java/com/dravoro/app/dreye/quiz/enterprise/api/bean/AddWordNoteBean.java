/*
 * Holds one word for a request; setWord stores its argument as given, null included.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

public class AddWordNoteBean implements Serializable {
    /*{
 "word":"gcccgggggehgggggfcgggddd"
}*/

    private String word;

    public void setWord(String condition) {
        this.word = condition;
    }
}
