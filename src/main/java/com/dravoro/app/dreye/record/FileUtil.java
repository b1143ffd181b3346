package com.dravoro.app.dreye.record;

import com.dravoro.app.dreye.quiz.enterprise.TestAPP;

import java.io.File;

/**
 * Where the recorder keeps its raw PCM takes and the WAV files made from them.
 */
public class FileUtil {

    private static String getDir(String type) {
        File dir = TestAPP.getContext().getExternalFilesDir(type);
        if (dir == null) {
            dir = new File(TestAPP.getContext().getFilesDir(), type);
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getPcmFileAbsolutePath(String fileName) {
        return new File(getDir("pcm"), fileName).getAbsolutePath();
    }

    public static String getWavFileAbsolutePath(String fileName) {
        return new File(getDir("wav"), fileName).getAbsolutePath();
    }
}
