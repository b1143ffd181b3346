/*
 * Holds the fixed settings for the speech-test websocket: the base address, the audio content-type
 * query parameter, an app name, a client id and a client secret. Each getter checks the constant
 * flag returned by isUseNewWebsocket, but both branches return the same constant.
 */
package com.dravoro.app.dreye.quiz.enterprise;

public class TestSpeechValue {
    final static private String WEBSOCKET_BASE_NEW =
                "wss://twcc.eztalking.ai:7788/client/ws/speech?";

    /**
     * Describes raw interleaved audio: 16-bit signed little-endian samples at 16000 Hz on one
     * channel.
     */
    final static private String CONTENT_TYPE =
            "content-type=audio/x-raw,+layout=(string)interleaved,+rate=(int)16000,+format=(string)S16LE,+channels=(int)1";

    final static private String APP_NAME = "YOUR_APP_NAME";
    final static private String CLIENT_ID = "YOUR_CLIENT_ID";
    final static private  String CLIENT_SECRET = "YOUR_CLIENT_SECRET";


    /**
     * The flag is a compile-time constant, so isUseNewWebsocket always returns true.
     */
    final private static boolean USE_NEW_WEBSOCKET=true;

    public static String GetTestSpeechWebsocket()
    {
        // Either branch returns WEBSOCKET_BASE_NEW, so the flag does not change the result.
        if (isUseNewWebsocket()) {
            return WEBSOCKET_BASE_NEW;

        } else {
            return WEBSOCKET_BASE_NEW;
        }
    }

    public static String GetTestSpeechContent()
    {
        if (isUseNewWebsocket()) {
           return  CONTENT_TYPE;
        } else {
            return  CONTENT_TYPE;
        }
    }

    public static String GetTestSpeechAppName()
    {
        if (isUseNewWebsocket()) {
           return APP_NAME;
        } else {
            return APP_NAME;
        }
    }

    public static String GetTestSpeechClientId()
    {
        if (isUseNewWebsocket()) {
            return CLIENT_ID;

        } else {
            return CLIENT_ID ;
        }
    }

    public static String GetTestSpeechClientSecret()
    {
        if (isUseNewWebsocket()) {
            return CLIENT_SECRET;
        } else {
            return  CLIENT_SECRET;
        }
    }

    public static boolean isUseNewWebsocket()
    {
        return  USE_NEW_WEBSOCKET;
    }
}
