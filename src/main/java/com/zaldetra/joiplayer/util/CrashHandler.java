/*
 * Process-wide uncaught exception handler, kept as an eager singleton. init must run first: it
 * stores the context used to start ErrorActivity and the previous default handler that
 * setEnabled(false) restores. init installs this handler only when the crash log setting is on. On
 * a crash, the report (device info lines, then stack traces) goes to ErrorActivity as the
 * error_msg extra. After that the process is killed.
 */
package com.zaldetra.joiplayer.util;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zaldetra.joiplayer.ui.activity.ErrorActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler{
    private static CrashHandler instance = new CrashHandler();

    private Context context;

    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * Each entry becomes one key=value line at the head of the report.
     */
    private Map<String, String> deviceInfo = new HashMap<>();

    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.CHINA);

    private CrashHandler(){}

    public static CrashHandler getInstance(){
        return instance;
    }

    private boolean handleException(final Throwable throwable){
        Log.d("ERROR", "handleException() " + throwable);
        if(throwable == null){
            return false;
        }

        // The trace is printed on a new thread that then enters Looper.loop, which blocks, so that
        // thread keeps running until the process is killed.
        new Thread(){
            @Override
            public void run() {
                Looper.prepare();
                throwable.printStackTrace();
                Looper.loop();
            }
        }.start();
        Log.d("ERROR", "handleException() 01");
        String crashDetail = buildCrashReport(throwable);

        if(!TextUtils.isEmpty(crashDetail)){
            final Intent intent = new Intent();
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            // The context used here is set only by init.
            intent.setClass(context, ErrorActivity.class);
            intent.putExtra("error_msg", crashDetail);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
            Log.d("ERROR", "handleException() 02");
        }
        return true;
    }

    private String buildCrashReport(Throwable ex) {
        StringBuffer sb = new StringBuffer();

        for(Map.Entry<String, String> entry : deviceInfo.entrySet()){
            String key = entry.getKey();
            String value = entry.getValue();

            sb.append(key + "=" + value + "\n");
        }

        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        // printStackTrace already prints the Caused by chain, and each pass then prints the next
        // cause again. So for A caused by B, the report holds B's trace twice.
        do{
            ex.printStackTrace(printWriter);
            ex = ex.getCause();

        }while(ex != null);

        printWriter.close();
        String result = writer.toString();
        sb.append(result);
        Log.e("EORROR", sb.toString());
        return sb.toString();
    }

    public void init(Context context){
        this.context = context;
        // The previous handler is captured even when the setting is off, so a later
        // setEnabled(false) can restore it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if(AppSettings.isDisplayCrashLog(context)){
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

	/**
	 * Before init, defaultHandler is null, so disabling clears the default handler.
	 */
	public void setEnabled(boolean enable) {
        if(enable){
            Thread.setDefaultUncaughtExceptionHandler(this);
        }else{
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        }
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Because handleException returns true for any non-null throwable, the default handler
        // runs only for null. Every other crash ends in killProcess.
        if(!handleException(ex) && defaultHandler != null){
            defaultHandler.uncaughtException(thread, ex);
        }else{
            Log.d("ERROR", "have not handle exception");
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
}
