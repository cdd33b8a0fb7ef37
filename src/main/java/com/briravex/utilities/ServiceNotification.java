/*
 * Manages one notification for a service. A subclass supplies build(), and this class posts or
 * removes the result either as the service's foreground notification or through
 * NotificationManagerCompat, depending on the mode flag. All methods synchronize on the instance,
 * and iVisible records whether a post is in place, so that show and hide are no-ops when repeated.
 */
package com.briravex.utilities;

import android.app.Notification;
import android.app.Service;

import androidx.core.app.NotificationManagerCompat;

public abstract class ServiceNotification {
	private final Service iService;
	private final int iNotificationId;
	private boolean iForegroundService;
	private boolean iVisible = false;

	public ServiceNotification(Service service, int notification_id, boolean foreground_service) {
		super();
		iService = service;
		iNotificationId = notification_id;
		iForegroundService = foreground_service;
	}

	protected abstract Notification build();
	
	public synchronized void show() {
		if (!iVisible) {
			Notification notification = build();
			if (notification != null) {
				// Auto-cancel is cleared so that a tap cannot remove the notification while
				// iVisible still says it is shown.
				notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
				if (iForegroundService) {
					iService.startForeground(iNotificationId, notification);
				} else {
					NotificationManagerCompat.from(iService).notify(iNotificationId, notification);
				}
				iVisible = true;
			}
		}
	}
	
	public synchronized void hide() {
		if (iVisible) {
			if (iForegroundService) {
				iService.stopForeground(true);
			} else {
				NotificationManagerCompat.from(iService).cancel(iNotificationId);
			}
			iVisible = false;
		}
	}
	
	/**
	 * Unlike show, this rebuilds even when already visible. A null build hides the notification.
	 * In foreground mode the first post goes through startForeground, and later ones re-post by
	 * id.
	 */
	public synchronized void update() {
		Notification notification = build();
		if (notification != null) {
			notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
			if ((iVisible) || (!iForegroundService)) {
				NotificationManagerCompat.from(iService).notify(iNotificationId, notification);
			} else {
				iService.startForeground(iNotificationId, notification);
			}
			iVisible = true;
		} else {
			hide();
		}
	}

	public synchronized boolean isVisible() {
		return iVisible;
	}
	
	public synchronized void setForeground(boolean value) {
		if (iForegroundService != value) {
			boolean visible = iVisible;
			// Hides through the path of the mode it was shown in, then re-posts it so that show()
			// goes through the path for the new mode.
			hide();
			iForegroundService = value;
			if (visible) show();
		}
	}
}
