/*
 * Reacts to system broadcasts and one custom action. Boot starts DpService with its boot extra
 * set. A connectivity change asks the native JniClass instance to redo its NAT check. Media eject
 * or mount re-derives the shared cache path. The timed "ELITOR_CLOCK_ICAM" broadcast either
 * recreates the native instance or wakes it.
 */
package com.welvorix.cloudlife.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.File;

import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.cloudlife.util.DPMyLog;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.service.DpService;
import com.welvorix.lib.util.FileUtil;

public class DP600Receiver extends BroadcastReceiver {
	private final String TAG = "DP600Receiver";

	public final static String FLAG_BOOT_COMPLETED = "boot";
	public DP600Receiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		DPMyLog.print(Log.INFO,TAG, "broadcast recv "+ action);
		if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Only the boot path starts DpService with the DPSERVICE_INTENT_BOOT extra set to true.
			Intent bootServiceIntent = new Intent(context, DpService.class);
			bootServiceIntent.putExtra(DpService.DPSERVICE_INTENT_BOOT, true);
			bootServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startService(bootServiceIntent);
		}
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			DPMyLog.print(1,TAG,"网络状态已经改变");
			JniClass jniObject = JniClass.getInstance();
			// When no native instance exists, the NAT check is simply skipped; unlike the clock
			// branch, nothing is created here.
			if(null != jniObject)
			{
				DPMyLog.print(Log.INFO,TAG, "重新进行网络穿透");
				jniObject.NatCheck();
			}
			
		}
		else if (action.equals(Intent.ACTION_MEDIA_EJECT)) { //SD卡不存在
			// Eject and mount recompute PATH_CACHE in the same way, so the path is re-resolved
			// whenever storage availability changes; the trailing separator lets a file name be
			// appended directly.
			DpRunEnvironment.PATH_CACHE = FileUtil.getCachePath(context) + File.separator;
			DPMyLog.print(1,TAG, "SD卡不存在");
		}
		else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) { //SD卡就绪
			DpRunEnvironment.PATH_CACHE = FileUtil.getCachePath(context) + File.separator;
			DPMyLog.print(1, TAG, "SD卡就绪");
		}
		else if (action.equals("ELITOR_CLOCK_ICAM")) { //时间到了
			JniClass jniObject = JniClass.getInstance();
			// A missing native instance is rebuilt from this context. Otherwise WakeUp is sent,
			// and a -1 result is only logged; nothing is recreated in that case.
			if(null == jniObject)
			{
				DPMyLog.print(Log.INFO, TAG, "重新创建线程!");
				JniClass.createInstance(context);
			}
			else
			{
				DPMyLog.print(Log.INFO,TAG, "发送了唤醒广播");	
				int ret = jniObject.WakeUp();
				if(ret == -1)
					DPMyLog.print(Log.INFO,TAG, "底层线程消失了~~T@T~~");	
			}
		}
	}
}
