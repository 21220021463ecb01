/*
 * Pairs each push forwarded to GcmIntentService with a wake lock through an integer id: onReceive
 * puts the id on the forwarded intent and stores the lock under it in a static map, and
 * completeWakefulIntent looks the id up, releases the lock and removes the entry. Both sides lock
 * the map, so ids stay unique, and because onReceive holds the lock across startService and the
 * put, a service that finishes at once waits until its lock is recorded instead of finding
 * nothing.
 */
package com.talnomex.webrtc2014;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives GCM pushes and hands each to GcmIntentService while holding a partial wake lock, which
 * the service releases through completeWakefulIntent when it is done.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "com.talnomex.webrtc2014.wakelockid";
	private static final long WAKE_LOCK_TIMEOUT = 60 * 1000;

	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		// A copy of the received intent, keeping its action and extras; only the target component
		// changes.
		Intent service = new Intent(intent).setComponent(new ComponentName(context, GcmIntentService.class));
		synchronized (wakeLocks) {
			// Ids start at 1 because 0 is what completeWakefulIntent reads when the extra is
			// missing.
			int id = nextId++;
			service.putExtra(EXTRA_WAKE_LOCK_ID, id);
			// startService returns null when no service matches; then no lock is taken, although
			// the id is used up.
			if (context.startService(service) != null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "conference:gcm");
				// Not reference-counted, so the single release in completeWakefulIntent ends it;
				// the 60 s timeout ends it anyway if that call never comes.
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire(WAKE_LOCK_TIMEOUT);
				wakeLocks.put(id, wakeLock);
			}
		}
	}

	/**
	 * Releases the wake lock taken for this intent. False when the intent carries none.
	 */
	public static boolean completeWakefulIntent(Intent intent) {
		// A missing extra reads as 0, an id onReceive never hands out, so an intent that did not
		// pass through onReceive returns false at once.
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0)
			return false;
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.get(id);
			if (wakeLock == null)
				return false;
			wakeLock.release();
			wakeLocks.remove(id);
			return true;
		}
	}
}
