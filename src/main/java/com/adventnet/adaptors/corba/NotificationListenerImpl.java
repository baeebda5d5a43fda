package com.adventnet.adaptors.corba;

import com.adventnet.adaptors.corba.server._NotificationListenerImplBase;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

import javax.management.Notification;
import javax.management.NotificationListener;

/**
 * The client's CORBA servant that the server calls back with each notification:
 * hands it to the wrapped listener.
 */

public class NotificationListenerImpl extends _NotificationListenerImplBase
{
	private NotificationListener listener=null;

	public NotificationListenerImpl(NotificationListener listener)
	{
		this.listener=listener;
	}

	public void handleNotification(byte[] notification,byte[] handback)
	{
		listener.handleNotification((Notification)deSerialize(notification),deSerialize(handback));
	}

	static Object deSerialize(byte[] data)
	{
		try
		{
			return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		}
		catch(Exception e){}
		return null;
	}
}
