package com.dravoro.app.dreye.quiz.enterprise;

import android.app.Dialog;
import android.content.Context;

/**
 * Modal "loading" dialog shown while a request is running.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.AlertDialogStyle);
        setContentView(R.layout.loading);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
