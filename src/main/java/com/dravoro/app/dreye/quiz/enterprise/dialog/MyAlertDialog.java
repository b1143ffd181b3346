/*
 * init builds the dialog from the alertdialog layout. It must be called before any setter, show or
 * dismiss, since each of them uses the views or the Dialog that init creates. init hides the
 * countdown line and both buttons; setTimeCount and the button setters make them visible again.
 * Both button setters share one helper that wires the text, the visibility and the click.
 */
package com.dravoro.app.dreye.quiz.enterprise.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravoro.app.dreye.quiz.enterprise.R;

/**
 * Message dialog with up to two buttons and an optional countdown line. Setters return the dialog
 * so calls can be chained; a button runs its listener and then closes the dialog, and a button
 * that was never set stays hidden.
 */
public class MyAlertDialog {

    private final Context mContext;
    /**
     * Null until init runs.
     */
    private Dialog mDialog;
    private TextView mTxtMsg;
    private TextView mTxtTimeCount;
    private Button mBtnPos;
    private Button mBtnNeg;

    public MyAlertDialog(Context context) {
        this.mContext = context;
    }

    public MyAlertDialog init() {
        // Inflated with no parent because setContentView makes the Dialog its parent.
        View view = LayoutInflater.from(mContext).inflate(R.layout.alertdialog, null);
        mTxtMsg = view.findViewById(R.id.txt_msg);
        mTxtTimeCount = view.findViewById(R.id.txt_time_count);
        mBtnPos = view.findViewById(R.id.btn_pos);
        mBtnNeg = view.findViewById(R.id.btn_neg);
        mTxtTimeCount.setVisibility(View.GONE);
        mBtnPos.setVisibility(View.GONE);
        mBtnNeg.setVisibility(View.GONE);
        mDialog = new Dialog(mContext, R.style.AlertDialogStyle);
        mDialog.setContentView(view);
        return this;
    }

    public MyAlertDialog setMsg(String msg) {
        mTxtMsg.setText(msg);
        return this;
    }

    /**
     * Calling again only replaces the text; nothing here hides the line after it is shown.
     */
    public MyAlertDialog setTimeCount(String timeCount) {
        mTxtTimeCount.setText(timeCount);
        mTxtTimeCount.setVisibility(View.VISIBLE);
        return this;
    }

    public MyAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        return setButton(mBtnPos, text, listener);
    }

    public MyAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        return setButton(mBtnNeg, text, listener);
    }

    private MyAlertDialog setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        // A null listener is allowed, in which case the button only closes the dialog. The
        // listener runs before dismiss, so it still sees the dialog showing. Setting the same
        // button again replaces its text and listener.
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            }
            mDialog.dismiss();
        });
        return this;
    }

    /**
     * Applies to the Dialog built by init, so it must follow init.
     */
    public MyAlertDialog setCancelable(boolean cancel) {
        mDialog.setCancelable(cancel);
        return this;
    }

    public MyAlertDialog setCanceledOnTouchOutside(boolean cancel) {
        mDialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    /**
     * Shows the Dialog built by init; calling show or dismiss before init throws a
     * NullPointerException.
     */
    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
