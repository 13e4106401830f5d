package com.peltetor.android.sso;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Hears the login result on the main thread: a message whose what is 1 runs run(true), any other
 * runs run(false).
 */
public abstract class LoginHandler extends Handler {

	public LoginHandler() {
		super(Looper.getMainLooper());
	}

	public abstract void run(boolean result);

	@Override
	public void handleMessage(Message msg) {
		run(msg.what == 1);
	}
}
