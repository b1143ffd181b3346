package com.dravoro.app.dreye.quiz.enterprise;

/**
 * One tile of a selection grid: its icon resource and its name.
 */
public class TestSelectItem {
    private int iId;
    private String iName;

    public TestSelectItem(int iId, String iName) {
        this.iId = iId;
        this.iName = iName;
    }

    public int getiId() {
        return iId;
    }

    public String getiName() {
        return iName;
    }
}
