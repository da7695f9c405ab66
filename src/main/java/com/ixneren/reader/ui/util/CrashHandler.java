/*
 * Installs itself as the process-wide default uncaught-exception handler and keeps whichever
 * handler was set before. On a crash it collects the package version and every readable
 * android.os.Build field into one shared map. It writes that map and the stack trace to a
 * timestamped file when external storage is mounted, and passes the same text to StatisticsManager
 * as a CrashLog. It then shows a toast from a separate Looper thread, waits three seconds and
 * calls GlobalApp.releaseResources. init must run first so that the context is set before any
 * crash arrives.
 */
package com.ixneren.reader.ui.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.CrashLog;
import com.mianfeia.book.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 捕获app-crash
 */
public class CrashHandler implements UncaughtExceptionHandler {
	
	public static final String TAG = "CrashHandler";
	
	/**
	 * Eager singleton, built when the class loads; the private constructor leaves getInstance as
	 * the only way to reach it.
	 */
	private static CrashHandler INSTANCE = new CrashHandler();
	private Context context; 
	private UncaughtExceptionHandler defaultHandler; 
	/**
	 * Filled by collectDeviceInfo and read by saveCrashLog; as a HashMap, a repeated key
	 * overwrites the earlier value and the log lines come out in no fixed order.
	 */
	private Map<String,String> deviceInfo = new HashMap<String,String>(); 
	/**
	 * Gives the year, month, day, hour, minute and second joined by hyphens; it is used both in
	 * the file name and as the CrashLog upload date.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss"); 
	
	private CrashHandler() {
		
	}
	
	public static CrashHandler getInstance() { 
        return INSTANCE; 
    } 
	
	public void init(Context context) { 
        this.context = context; 
        // The previous handler must be read before it is replaced, or it could no longer be
        // reached for the fallback in uncaughtException.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler(); 
        Thread.setDefaultUncaughtExceptionHandler(this); 
    } 

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns false only for a null throwable, so the old handler runs only
		// then and only if one was saved; every other case, including null with no saved handler,
		// takes the else branch.
		if (!handleException(ex) && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex); 
        } else {  
        	try {
				// The 3000 ms pause keeps this thread alive while the toast thread shows its
				// message, before resources are released.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.e(TAG, "error : ", e);
			} 
        	GlobalApp.getInstance().releaseResources();
        }
	}
	
	private boolean handleException(Throwable ex) { 
        if (ex == null) { 
        	return false;
        } 
        try { 
        	ex.printStackTrace();
			collectDeviceInfo(context); 
        	saveCrashLog(ex); 
        	// A toast needs a thread with a running Looper, and the crashing thread's loop is no
        	// longer serving messages, so a fresh thread prepares one and then blocks in
        	// Looper.loop.
        	new Thread() { 
                @Override 
                public void run() { 
                	Looper.prepare(); 
                    ToastUtil.show(R.string.txt_app_exception_and_exit); 
                	Looper.loop(); 
                } 
            }.start(); 
        } catch (Exception e) {
        	e.printStackTrace();
			Log.e("dev at CrashHandler", "error : " + "1111 " + e.getLocalizedMessage());
        } 
		// Returns true even when collecting or saving threw, because the catch above absorbs the
		// error.
		return true;
	}
	
	public void collectDeviceInfo(Context mContext) { 
        try { 
        	PackageManager packManager = mContext.getPackageManager(); 
        	PackageInfo packageInfo = packManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) { 
                // A missing versionName is stored as the four-letter text "null", so the key is
                // always present once the package is found.
                String versionName = packageInfo.versionName == null ? "null" : packageInfo.versionName; 
                String versionCode = packageInfo.versionCode + ""; 
                this.deviceInfo.put("versionName", versionName); 
                this.deviceInfo.put("versionCode", versionCode); 
            } 
        } catch (NameNotFoundException e) { 
        	Log.e(TAG, "an error occured when collect package info", e); 
        } 
        // Reflection over Build's declared fields; field.get(null) reads static values, and a
        // field that fails, such as one whose value is null and so cannot call toString, is logged
        // and skipped while the loop continues.
        Field[] fields = Build.class.getDeclaredFields(); 
        for (Field field : fields) { 
            try { 
            	field.setAccessible(true); 
                this.deviceInfo.put(field.getName(), field.get(null).toString()); 
                Log.d(TAG, field.getName() + " : " + field.get(null)); 
            } catch (Exception e) { 
            	Log.e(TAG, "an error occured when collect crash info", e); 
            } 
        } 
	}
	
	private String saveCrashLog(Throwable ex) { 
        // The log layout is one key=value line per device entry, followed by the stack-trace text.
        StringBuffer sb = new StringBuffer(); 
        for (Map.Entry<String, String> entry : deviceInfo.entrySet()) { 
            String key = entry.getKey(); 
            String value = entry.getValue(); 
            sb.append(key + "=" + value + "\n"); 
        } 
        Writer writer = new StringWriter(); 
        PrintWriter printWriter = new PrintWriter(writer); 
        ex.printStackTrace(printWriter); 
        Throwable cause = ex.getCause(); 
        // Each cause in the chain is printed again as its own trace, after the trace of ex, which
        // already lists its Caused by sections.
        while (cause != null) { 
        	cause.printStackTrace(printWriter); 
            cause = cause.getCause(); 
        } 
        printWriter.close(); 
        String result = writer.toString(); 
        sb.append(result); 
        String time = dateFormat.format(new Date()); 
        long timeMillis = System.currentTimeMillis();
        try { 
            // Name layout is crash-<formatted time>-<epoch millis>.log; the millisecond part
            // separates two crashes that fall in the same second.
            String fileName = "crash-" + time + "-" + timeMillis + ".log"; 
            // With storage not mounted, the file step is skipped, but the CrashLog below is still
            // recorded.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { 
                String path = GlobalConstants.ROOT_PATH + File.separator + "CRASH" + File.separator; 
                File dir = new File(path); 
                if (!dir.exists()) { 
                    dir.mkdirs(); 
                } 
                FileOutputStream fos = new FileOutputStream(path + fileName); 
                try {
                    fos.write(sb.toString().getBytes()); 
                } finally {
                    fos.close(); 
                }
            } 
        } catch (Exception e) { 
        	Log.e(TAG, "an error occured while writing file...", e); 
        }
        
        // Built whether or not the file was written, so the statistics record does not depend on
        // storage.
        CrashLog crashLog = new CrashLog();
        crashLog.setLogContent(sb.toString());
        crashLog.setUploaddate(dateFormat.format(new Date(System.currentTimeMillis())));
        StatisticsManager.getInstance().record(crashLog);
        
		return null;
	}
}
