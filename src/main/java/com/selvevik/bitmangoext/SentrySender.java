/*
 * Uncaught exception handler that reports a crash to Sentry and, when not deployed, shows the
 * stack trace in CrashDialog. It then passes the exception to the previously installed handler and
 * kills the process. NativeInterfaceApplication constructs it with the Sentry key and the deploy
 * flag. The no-argument constructor sets no context and skips Sentry.init.
 */
package com.selvevik.bitmangoext;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.joshdholtz.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class SentrySender implements Thread.UncaughtExceptionHandler {
	/**
	 * This is evaluated at construction, so it holds whichever default handler existed before this
	 * instance was installed.
	 */
	Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	String report;
	StackTraceElement[] stack;
	CrashDialog dialog;
	String URL;
	Context context;
	Runtime runTimeInfo;
	boolean isDeploy;
	
	public SentrySender() {
	}
	
	public SentrySender(Context con, String key, boolean deploy) {
		
		context = con;
		isDeploy = deploy;
		
		Sentry.init(context, key);		

	}

	public void uncaughtException(Thread t, Throwable e) {
		
		// Stays empty if collecting info fails before the loop. In that case the dialog shows
		// empty text.
		String Trace = "";
		
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			String versionName = info.versionName;
			String model = Build.MODEL;
			String abi = Build.CPU_ABI;
			// 설치기기 정보 기입
			// 설치처 정보 기입
			String installerPkg = context.getPackageManager().getInstallerPackageName(info.packageName);
			
			String version = Integer.toString(Build.VERSION.SDK_INT);

			stack = e.getStackTrace();
			
			GregorianCalendar calender = new GregorianCalendar();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd_hh.mm.ss");
			String datetime = dateFormat.format(calender.getTime());
			
			// Each frame becomes one line indented by four spaces and ending in a newline, with
			// the top frame first.
			for (int i = 0; i < stack.length; i++) {
				if (stack[i].toString() != "null") {
					Trace += "    " + stack[i].toString() + "\n";
				} else {
					break;
				}

			}
			
			// return the total runtime system memory in KB
			runTimeInfo = Runtime.getRuntime();
			
			// The event message is the top stack frame. The "MemorySize" tag is the runtime's
			// total heap in kilobytes, e.g. 65536 for 64 MB.
			Sentry.captureEvent(new Sentry.SentryEventBuilder()
			    .setMessage(stack[0].toString())
			    .setLevel(Sentry.SentryEventLevel.ERROR)
			    .setException(e)
			    .addTag("Depth", "Native")
			    .addTag("MemorySize", String.valueOf((runTimeInfo.totalMemory()/1024) ))
			    .addTag("store", "GoogleStore")
				);	
		}
		catch (PackageManager.NameNotFoundException eNotFound) {
			Log.v("Sentry", "NameNotFoundException");
		}
		catch(Exception ex)
		{
			Log.v("Sentry", ex.toString());
		}

		// Only when isDeploy is false does the trace appear on screen.
		if(!isDeploy)
		{
			ShowCrashDialog(Trace);
		}

		// The previous handler gets the crash after reporting. The kill and exit then end the
		// process even if that handler returns.
		defaultUEH.uncaughtException(t, e);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);

	}

	/**
	 * The context here may be a non-activity context, so FLAG_ACTIVITY_NEW_TASK is required for
	 * startActivity to launch CrashDialog.
	 */
	private void ShowCrashDialog(String stackTrace) {
		Intent crashedIntent = new Intent(context, CrashDialog.class);
		crashedIntent.putExtra("title", "Crash Appear");
		crashedIntent.putExtra("content", stackTrace);
		// 새 태스크로 액티비티 시작
		crashedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 액티비티 작동
		context.startActivity(crashedIntent);
	}

}
