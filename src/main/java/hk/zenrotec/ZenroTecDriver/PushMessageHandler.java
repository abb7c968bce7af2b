/*
 * Turns an incoming push-message Intent into a status-bar notification and, for new order
 * requests, optionally a dialog activity and a spoken announcement. onMessage reads extras through
 * an ExtraDataAdapter from the overridable newExtraDataAdapter and branches on the "instruction"
 * extra. For each handled instruction it records the instruction in the "ZenroTecPrefs" shared
 * preferences before posting a notification built by StatusNotificationIntent.buildNotification.
 * Order-request notifications take ids from the per-instance counter that cycles 1, 2, 3, so a
 * fourth request replaces the first; content-page notifications use the id sent in the message.
 */
package hk.zenrotec.ZenroTecDriver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.phonegap.plugins.statusBarNotification.StatusNotificationIntent;

import java.util.Set;

public class PushMessageHandler {
	/**
	 * Next order-request notification id; nextNotificationId keeps it within 1..3.
	 */
	int currentNotificationId = 1;
	String tag;
	public PushMessageHandler(String tag) {
		super();
		this.tag = tag;
	}
	
	/**
	 * Returns the current id, then advances it and wraps after 3: a fresh handler yields 1, 2, 3,
	 * 1, 2, and so on. Each handler instance keeps its own counter.
	 */
	int nextNotificationId() {
		int rv = currentNotificationId;
		currentNotificationId++;
		if( currentNotificationId > 3 ) currentNotificationId = 1;
		return rv;
	}
	
	/**
	 * Gives onMessage string access to the message extras without tying it to how they are stored.
	 */
	public interface ExtraDataAdapter {
		public String getString(String key);
	}
	/**
	 * Subclasses may override this to supply another adapter; if it returns null, onMessage does
	 * nothing at all.
	 */
	protected ExtraDataAdapter newExtraDataAdapter(Bundle extras) {
		return new SimpleExtraDataAdapter(extras);
	}
	
    public void onMessage(Service caller, Context context, Intent intent) {
    	Log.d(tag, "onMessage - context: " + context);
        Bundle extras = intent.getExtras();
        ExtraDataAdapter adapter = this.newExtraDataAdapter(extras);
        
        if( adapter != null ) {
        	// Messages whose "from" is google.com/iid are dropped before any preference is read or
        	// written.
        	if( "google.com/iid".equals(adapter.getString("from")) ) {
        		Log.w(tag, "Ignoring unhandled GCM from google.com/iid: " + adapter.getString("CMD"));
        		return;
        	}
        	
        	String instr = adapter.getString("instruction");
        	SharedPreferences settings = context.getSharedPreferences("ZenroTecPrefs", Context.MODE_PRIVATE);

        	// With no instruction, every extra is logged for diagnosis; control then reaches the
        	// final else, which logs the instruction as invalid.
        	if( instr == null ) {
	            Set<String> keys = extras.keySet();
	            for(String key : keys) {
	            	Log.d(tag, key + ": " + extras.get(key));
	            }
        	}
        	
        	if( "NOTIFY_NEW_ORDER_REQUEST".equals(instr) ) {
                // Preferences are compared as the strings "on" and "off". With these defaults,
                // sound is on and voice and the global dialog are off. The empty default for
                // pushNotification passes the "off" check below, so notifications are shown unless
                // that preference is explicitly "off".
                String isPushNotificationOnPref = settings.getString("pushNotification", "");
                String isPushNotificationSoundOnPref = settings.getString("pushNotificationSound", "on");
                String isPushNotificationVoiceOnPref = settings.getString("pushNotificationVoice", "off");
                String isGlobalNotificationOnPref = settings.getString("globalNotification", "off");

        		String driverId = settings.getString("driverId", "");
        		// An empty driverId means no driver is signed in, so the request is dropped
        		// without a notification.
        		if( driverId.length() == 0 ) {
                	Log.d(tag, "Logged off");
                	return;
        		}

                if( isPushNotificationOnPref.equals("off") ) {
                	Log.d(tag, "Push notification off");
                	return;
                }

                int nid = nextNotificationId();
    			// The parsed id goes both into the dialog extras and into the notification's tap
    			// intent.
    			int reqId = Integer.valueOf(adapter.getString("order_request_id"));

                Intent dialogIntent = null;
                // The dialog is prepared only when the main activity is not running and the global
                // preference is "on". Otherwise dialogIntent stays null and only the status-bar
                // notification appears. NEW_TASK is needed to start an activity from a service
                // context.
                if( !ZenroTecDriver.isRunning && isGlobalNotificationOnPref.equals("on") ) {
    	            dialogIntent = new Intent(caller.getApplicationContext(), OrderRequestNotificationDialogActivity.class);
    	            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    	            dialogIntent.putExtra("order_request_title", adapter.getString("title"));
    	            dialogIntent.putExtra("order_request_id", reqId);
                }

                // commit() writes the flags synchronously, so they are stored before the
                // notification can be tapped.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("justGotNotified", "yes");
                editor.putString("notifiedInstruction", instr);
                editor.commit();
    			
		        // SINGLE_TOP reuses a ZenroTecDriver already at the top of the stack instead of
		        // stacking another copy; the tag extra carries the id the notification is posted
		        // under.
		        Intent nIntent = new Intent(context, ZenroTecDriver.class);
		        nIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        nIntent.putExtra("notificationTag", String.valueOf(nid));               
		        nIntent.putExtra("notifiedOrderRequestId", reqId);               
		        // For example, the action becomes
		        // "hk.zenrotec.ZenroTecDriver.NOTIFY_NEW_ORDER_REQUEST".
		        nIntent.setAction("hk.zenrotec.ZenroTecDriver." + instr);
			
		        Notification n = StatusNotificationIntent.buildNotification(context, String.valueOf(nid),
		        		adapter.getString("title"), adapter.getString("body"), Notification.FLAG_AUTO_CANCEL, nIntent);
		        
	        	// With voice on and speech present, the speech goes to the dialog, and while the app
	        	// runs it is spoken instead of the chime. Otherwise the chime plays.
	        	if( isPushNotificationSoundOnPref.equals("on") ) {
	        		String speech = adapter.getString("speech");
	        		// Voice needs both the "on" preference and a speech extra; for example, voice
	        		// "on" with no speech extra leaves withVoice false and the chime plays.
	        		boolean withVoice = isPushNotificationVoiceOnPref.equals("on") && speech != null;
	        		if( withVoice && dialogIntent != null ) dialogIntent.putExtra("speech_fragments", speech);
	        		if( withVoice && ZenroTecDriver.isRunning ) {
		                LocationService.speak(context, speech);
	        		}
	        		else n.sound = Uri.parse(String.format("%s://%s/%s", ContentResolver.SCHEME_ANDROID_RESOURCE,
	        				caller.getPackageName(), R.raw.notification));
	        	}
	        	
	        	// The dialog is started before the notification is posted.
	        	if( dialogIntent != null ) caller.startActivity(dialogIntent);
		        
		        NotificationManager ns = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        // Cancelling first removes whatever is still shown under this recycled id, so the
		        // new notification is posted fresh rather than updating the old one.
		        ns.cancel(nid);
		        ns.notify(nid, n);
        	}
        	else if( "SHOW_CONTENT_PAGE".equals(instr) ) {
        		// Uses the id supplied by the message rather than the rotating counter, so a
        		// repeat with the same id replaces the earlier notification.
        		int nid = Integer.valueOf(adapter.getString("notification_id"));        		
        		String slug = adapter.getString("slug");
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("justGotNotified", "yes");
                editor.putString("notifiedInstruction", instr);
                editor.putString("notifiedContentPageSlug", slug);
                editor.commit();
    			
		        Intent nIntent = new Intent(context, ZenroTecDriver.class);
		        nIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        nIntent.putExtra("notificationTag", String.valueOf(nid));
		        nIntent.putExtra("notifiedContentPageSlug", slug);              
		        // Adding the slug gives each page a distinct action; slug "faq" yields
		        // "hk.zenrotec.ZenroTecDriver.SHOW_CONTENT_PAGE.faq".
		        nIntent.setAction("hk.zenrotec.ZenroTecDriver." + instr + "." + slug);
			
		        Notification n = StatusNotificationIntent.buildNotification(context, String.valueOf(nid),
		        		adapter.getString("title"), adapter.getString("body"), Notification.FLAG_AUTO_CANCEL, nIntent);
		        
		        NotificationManager ns = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        
	        	// This branch sets the chime regardless of the sound and voice preferences.
	        	n.sound = Uri.parse(String.format("%s://%s/%s", ContentResolver.SCHEME_ANDROID_RESOURCE,
        				caller.getPackageName(), R.raw.notification));
	        	
		        ns.cancel(nid);
		        ns.notify(nid, n);        		
        	}
	        else Log.e(tag, "Invalid push instruction: " + instr);
        }
    }
    
    /**
     * Default adapter that reads each key straight from the wrapped Bundle.
     */
    static class SimpleExtraDataAdapter implements ExtraDataAdapter {
    	Bundle extras;
    	
    	public SimpleExtraDataAdapter(Bundle bundle) {
    		super();
    		this.extras = bundle;
    	}
    	
    	public String getString(String key) {
    		return extras.getString(key);
    	};	    	
    }

}
