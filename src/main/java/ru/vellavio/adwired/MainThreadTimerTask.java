/*
 * Lets a java.util.Timer trigger work on a Looper thread. run, called on the timer thread, posts
 * an empty message, and the handler then calls executeInMainThread on the thread its Looper
 * belongs to.
 */
package ru.vellavio.adwired;

import android.os.Handler;
import android.os.Message;

import java.util.TimerTask;

public abstract class MainThreadTimerTask extends TimerTask {

    public abstract void executeInMainThread();
    
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the task must be
     * created on the main thread; on a thread without a Looper, construction fails.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg)
        {
            executeInMainThread();
        }
    };
    
	@Override
	public void run() {
	    handler.sendEmptyMessage(0);
	}

}
