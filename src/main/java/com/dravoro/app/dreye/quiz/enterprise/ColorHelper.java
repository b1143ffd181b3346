/*
 * Offers one static getColor overload per screen type, and each overload only forwards the id to
 * that object's own getColor and returns the result unchanged.
 */
package com.dravoro.app.dreye.quiz.enterprise;

public final class ColorHelper {
    public static int getColor(AnswerSheet who, int id) {
        return who.getColor(id);
    }
    public static int getColor(HomeActivity who, int id) {
        return who.getColor(id);
    }
    public static int getColor(TagSelect who, int id) {
        return who.getColor(id);
    }
    public static int getColor(TestCurve who, int id) {
        return who.getColor(id);
    }
    public static int getColor(TestReport who, int id) {
        return who.getColor(id);
    }
}
