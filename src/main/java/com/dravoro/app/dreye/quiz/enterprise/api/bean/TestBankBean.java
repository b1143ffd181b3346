/*
 * Builds a question-bank query from five ints: count, offset, sequence, sort and user question
 * type. Each defaults to 0 until its setter is called.
 */
package com.dravoro.app.dreye.quiz.enterprise.api.bean;

import java.io.Serializable;

/*"level_id": 1,
  "tag_id": 488,
  "special_tag_id": 41,
  "blur_tag": 0,
  "count": 10,
  "offset": 0,
  "sequence": 0,
  "sort": 1,
  "type_id": 1,
  "user_question_type": 2*/

public class TestBankBean implements Serializable {

    /**
     * The header lists more keys than this class declares, such as level_id and tag_id; only these
     * five are held.
     */
    private int count;
    private int offset;
    private int sequence;
    private int sort;
    private int user_question_type;

    public void setCount(int num) {
        count = num;
    }

    public void setOffset(int num) {
        offset = num;
    }

    public void setSequence(int num) {
        sequence = num;
    }

    public void setSort(int num) {
        sort = num;
    }

    public void setUserQuestionType(int num) {
        user_question_type = num;
    }

}
