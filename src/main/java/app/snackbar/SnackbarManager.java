/*
 * Queues snackbars so that one record is current and at most one waits as next; each record holds
 * a weak callback reference and a duration. Changes to current and next are made while holding
 * lock. Showing and dismissing never touch views here: they post to TSnackbar.handler, with what 0
 * and the snackbar to show, or what 1 with a reason to dismiss. Timeouts are delayed messages on a
 * main-looper handler, and each uses its record as the token so it can be removed per record.
 */
package app.snackbar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.androidadvance.topsnackbar.TSnackbar;

import java.lang.ref.WeakReference;

public class SnackbarManager {
	public static SnackbarManager instance;
	public final Object lock = new Object();
	public final Handler handler;
	public SnackbarRecord current;
	public SnackbarRecord next;

	public interface Callback {}

	public SnackbarManager() {
		super();
		// Bound to the main looper, so timeout messages reach onRecordTimeout on the main thread;
		// what 0 is the only message it handles.
		handler = new Handler(
			Looper.getMainLooper(),
			new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					switch(message.what) {
					case 0:
						SnackbarManager.this.onRecordTimeout((SnackbarRecord)message.obj);
						return true;
					default:
						return false;
					}
				}
			}
		);
	}

	public static SnackbarManager getInstance() {
		// Created on the first call and returned on every later call.
		if(instance == null) instance = new SnackbarManager();
		return instance;
	}

	public void show(int duration, Callback callback) {
		synchronized(lock) {
			// Showing the current callback again only updates its duration and restarts its
			// timeout from the new value.
			if(isCurrent(callback)) {
				current.duration = duration;
				handler.removeCallbacksAndMessages(current);
				scheduleTimeout(current);
			} else {
				if(isNext(callback)) {
					next.duration = duration;
				} else {
					next = new SnackbarRecord(duration, callback);
				}

				// If the current callback is still alive, it is asked to dismiss with reason 4 and
				// show returns with next still queued; otherwise next is promoted at once.
				if(current != null && dismissRecord(current, 4)) return;
				current = null;

				showNext();
			}
		}
	}

	public final boolean isCurrent(Callback callback) {
		// Compares by identity with the weak referent, so a collected callback or a null argument
		// never matches.
		return current != null && (callback != null && current.callbackRef.get() == callback);
	}

	public final boolean isNext(Callback callback) {
		return next != null && (callback != null && next.callbackRef.get() == callback);
	}

	public void cancel(Callback callback) {
		synchronized(lock) {
			if(isCurrent(callback)) {
				current = null;
				if(next != null) showNext();
			}
		}
	}

	public void pause(Callback callback) {
		synchronized(lock) {
			// Pause drops the timeout and resume restarts the full duration; the time elapsed is not
			// kept.
			if(isCurrent(callback)) handler.removeCallbacksAndMessages(current);
		}
	}

	public void resume(Callback callback) {
		synchronized(lock) {
			if(isCurrent(callback)) scheduleTimeout(current);
		}
	}

	public boolean isShowing(Callback callback) {
		synchronized(lock) {
			return isCurrent(callback) || isNext(callback);
		}
	}

	public final void scheduleTimeout(SnackbarRecord record) {
		// -2 never times out; -1 uses the short delay, other non-positive values the long one
		if(record.duration == -2) return;

		// Example: duration 4000 waits 4000 ms, -1 waits 1500 ms, and 0 or -3 waits 2750 ms.
		int delay = 2750;
		if(record.duration > 0) delay = record.duration;
		else if(record.duration == -1) delay = 1500;

		// Clearing this record's messages first keeps at most one pending timeout per record.
		handler.removeCallbacksAndMessages(record);

		handler.sendMessageDelayed(Message.obtain(handler, 0, record), delay);
	}

	public void dismissWithReason(Callback callback, int reason) {
		synchronized(lock) {
			if(isCurrent(callback)) dismissRecord(current, reason);
			else if(isNext(callback)) dismissRecord(next, reason);
		}
	}

	public void removeTimeout(Callback callback) {
		synchronized(lock) {
			if(isCurrent(callback)) handler.removeCallbacksAndMessages(current);
		}
	}

	public final boolean dismissRecord(SnackbarRecord record, int reason) {
		// A collected callback gives false, which lets show promote next immediately.
		Callback callback = record.callbackRef.get();
		if(callback != null) {
			TSnackbar.ManagerCallback snackbarCallback = (TSnackbar.ManagerCallback) callback;
			Handler handler = TSnackbar.handler;
			handler.sendMessage(handler.obtainMessage(1, reason, 0, snackbarCallback.snackbar));
			return true;
		}
		return false;
	}

	public final void showNext() {
		if(next != null) {
			// Next becomes current before its callback is checked; a collected callback leaves
			// current null, so a dead record does not block the queue.
			this.current = next;
			next = null;
			Callback callback = this.current.callbackRef.get();
			if(callback != null) {
				TSnackbar.ManagerCallback snackbarCallback = (TSnackbar.ManagerCallback) callback;
				Handler handler = TSnackbar.handler;
				handler.sendMessage(handler.obtainMessage(0, snackbarCallback.snackbar));
			} else {
				current = null;
			}
		}
	}

	public final void onRecordTimeout(SnackbarRecord record) {
		synchronized(lock) {
			// A timeout for a record that is no longer current or next is ignored; 2 is the reason
			// this path passes.
			if(current == record || next == record) dismissRecord(record, 2);
		}
	}

	public static class SnackbarRecord {
		/**
		 * Weak, so the manager does not keep a snackbar's callback alive; once it is cleared, the
		 * record matches no callback.
		 */
		public final WeakReference<Callback> callbackRef;
		public int duration;

		public SnackbarRecord(int duration, Callback callback) {
			super();
			callbackRef = new WeakReference<Callback>(callback);
			this.duration = duration;
		}
	}
}
