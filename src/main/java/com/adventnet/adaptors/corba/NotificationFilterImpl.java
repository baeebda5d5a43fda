package com.adventnet.adaptors.corba;

import com.adventnet.adaptors.corba.server._NotificationFilterImplBase;

import javax.management.Notification;
import javax.management.NotificationFilter;

/**
 * The client's CORBA servant that the server asks whether to send a notification:
 * asks the wrapped filter; a null filter lets all through.
 */

public class NotificationFilterImpl extends _NotificationFilterImplBase
{
	private NotificationFilter filter=null;

	public NotificationFilterImpl(NotificationFilter filter)
	{
		this.filter=filter;
	}

	public boolean isNotificationEnabled(byte[] notification)
	{
		return filter == null || filter.isNotificationEnabled((Notification)NotificationListenerImpl.deSerialize(notification));
	}
}
