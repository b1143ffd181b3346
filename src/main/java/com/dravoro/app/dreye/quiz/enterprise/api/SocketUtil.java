/*
 * Wraps one OkHttp WebSocket to the host given to create, connecting as soon as the object is
 * built. create closes any earlier instance, stores the host in a static field and constructs a
 * new instance whose constructor connects at once. Messages go out through sendMessage, while
 * incoming text and close or failure events are handed to an optional Listener. isConnect is
 * changed from OkHttp's callback threads, so it is volatile.
 */
package com.dravoro.app.dreye.quiz.enterprise.api;

import android.util.Log;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Keeps one static instance. Only destroy closes its socket and clears it.
 */
public class SocketUtil {
    static SocketUtil instance;

    public static SocketUtil create(String host) {
        // An earlier socket is closed first. mHost must be set before the constructor runs,
        // because init builds the request from it.
        destroy();
        mHost = host;
        instance =new SocketUtil();
        Log.i("TestSpeech", "SocketUtil.create()");
        return instance;
    }

    /**
     * Code 1000 is the WebSocket normal-closure code; close only starts the handshake, so later
     * callbacks for that socket still run on the old instance's listener object.
     */
    public static void destroy(){
        if(instance!=null){
            if(instance.mSocket!=null){
                instance.mSocket.close(1000, "close");
            }
            instance=null;
        }
        Log.i("TestSpeech", "SocketUtil.destroy()");
    }

    /**
     * Static so create can set it before the constructor's init reads it; it keeps the last host
     * after destroy.
     */
    private static String mHost;
    private OkHttpClient mOkHttpClient;
    private Request request;
    private EchoWebSocketListener socketListener;
    private WebSocket mSocket;
    /**
     * Set to 0 in the constructor; nothing in this class changes it afterwards.
     */
    public int connectCount=0;
    /**
     * True from onOpen until onClosed or onFailure; onClosing alone does not clear it.
     */
    public volatile boolean isConnect=false;

    public interface Listener{
         void message(String message);
         void closing();
    }

    private Listener listener;
    /**
     * While no listener is set, received text is only logged.
     */
    public void setListener(Listener listener){
        this.listener=listener;
    }

    private SocketUtil(){
        init();
        connectCount = 0;
    }

    private void output(String msg) {
        Log.d("websocket", msg);
    }

    private void init() {
        mOkHttpClient = new OkHttpClient.Builder()
            .readTimeout(6, TimeUnit.SECONDS)
            .build();
        request = new Request.Builder().url(mHost).build();
        socketListener = new EchoWebSocketListener();
        Log.i("TestSpeech", "SocketUtil.inti()");
        start();
    }

    private void start() {
        // On a fresh instance mSocket is still null here, so stop only logs.
        stop();
        // newWebSocket returns at once and connects in the background; results arrive through
        // socketListener.
        mSocket = mOkHttpClient.newWebSocket(request, socketListener);
        Log.i("TestSpeech", "SocketUtil.start()");
        // The connect task is already queued and still runs; after shutdown the dispatcher's
        // executor takes no new tasks from this client.
        mOkHttpClient.dispatcher().executorService().shutdown();
    }

    private void stop() {
        if (mSocket != null) {
            mSocket.close(1000, "close");
        }
        Log.i("TestSpeech", "SocketUtil.stop()");
    }

    public void sendMessage(String msg) {
        if (mSocket != null) {
            // send only queues the frame and returns; it does not wait for delivery.
            mSocket.send(msg);
            Log.i("TestSpeech", "SocketUtil.sendMessage()");
        } else {
            Log.i("TestSpeech", "SocketUtil.sendMessage().mSocket == null");
        }
    }

    public void sendMessage(byte[] bytes) {
        if (mSocket != null) {
            // Sent as a binary frame, whereas the String overload sends a text frame.
            ByteString byteString= ByteString.of(bytes);
            mSocket.send(byteString);
            Log.i("TestSpeech", "SocketUtil.sendMessage()");
        } else {
            Log.i("TestSpeech", "SocketUtil.sendMessage().mSocket == null");
        }
    }

    /**
     * Inner class, so it reads and writes the fields of the SocketUtil that created it; its
     * callbacks run on OkHttp's threads.
     */
    private final class EchoWebSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            isConnect=true;
            Log.i("TestSpeech", "SocketUtil.WebSocketListener.onOpen()");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {//接收text字节
            super.onMessage(webSocket, text);
            Log.i("TestSpeech", "SocketUtil.WebSocketListener.onMessage()");
            if(listener!=null){
                listener.message(text);
            }
            output("receive text:" + text);
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {//接收字节
            super.onMessage(webSocket, bytes);
            output("receive bytes:" + bytes.hex());
            Log.i("TestSpeech", "SocketUtil.WebSocketListener.onMessageByte()");
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            super.onClosing(webSocket, code, reason);
            output("closing:" + reason);
            if(listener!=null){
                listener.closing();
            }
            Log.i("TestSpeech", "SocketUtil.WebSocketListener.onClosing()"+reason);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            super.onClosed(webSocket, code, reason);
            output("closed:" + reason);
            Log.i("TestSpeech", "SocketUtil.WebSocketListener.onClosed()");
            isConnect=false;
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            super.onFailure(webSocket, t, response);
            output("failure:" + t.getMessage());
            Log.i("TestSpeech", "SocketUtil.WebSocketListener.onFailure()");
            isConnect=false;
            if(listener!=null){
                listener.closing();
            }
        }
    }

}
