/*
 * Connects a CorbaClient to a remote agent, logging in only if the agent requires it. It then
 * takes a Timer MBean through its life: create it, write and read an attribute, schedule one
 * notification and wait for it, list the MBeans, wait for a heartbeat, unregister it and
 * disconnect. Notifications and heartbeats arrive on other threads, so each listener adds them to
 * a BlockingQueue that main polls with a ten-second limit.
 */
import com.adventnet.adaptors.clients.HeartBeatEvent;
import com.adventnet.adaptors.clients.HeartBeatListener;
import com.adventnet.adaptors.clients.corba.CorbaClient;
import com.adventnet.agent.security.UserContext;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Example: manages a Timer MBean on a remote MBeanServer through CorbaClient.
 *
 * java -Dorg.omg.CORBA.SkipGmbalInit=true CorbaClientExample host port [user password]
 */

public class CorbaClientExample
{
	public static void main(String[] args) throws Exception
	{
		final BlockingQueue received=new LinkedBlockingQueue();
		CorbaClient client=new CorbaClient();
		client.connect(args[0],Integer.parseInt(args[1]),null);
		// The user and password in args[2] and args[3] are read only when the agent has
		// authentication on.
		if(client.isAuthenticationEnabled())
			client.authenticate(new UserContext(args[2],args[3]));
		System.out.println("Connected to MBeanServer "+client.getMBeanServerID());

		ObjectName timer=new ObjectName("example:type=Timer");
		System.out.println("Created "+client.createMBean("javax.management.timer.Timer",timer).getObjectName());
		// With SendPastNotifications true, the Timer still sends a notification whose date has
		// already passed when start is called, so a delay of more than 500 ms before start does
		// not lose the tick.
		client.setAttribute(timer,new Attribute("SendPastNotifications",Boolean.TRUE));
		System.out.println("SendPastNotifications = "+client.getAttribute(timer,"SendPastNotifications"));

		client.addNotificationListener(timer,new NotificationListener()
		{
			public void handleNotification(Notification notification,Object handback)
			{
				received.add(notification.getType());
			}
		},null,null);
		// The signature names the parameters of Timer.addNotification(String, String, Object,
		// Date), which returns the Integer id printed below.
		Object id=client.invoke(timer,"addNotification",new Object[] { "example.tick","Tick",null,new Date(System.currentTimeMillis()+500) },
				new String[] { "java.lang.String","java.lang.String","java.lang.Object","java.util.Date" });
		System.out.println("Timer notification id "+id);
		client.invoke(timer,"start",new Object[0],new String[0]);
		System.out.println("Notification received: "+received.poll(10,TimeUnit.SECONDS));
		System.out.println("MBeans: "+client.queryNames(null,null));

		final BlockingQueue beats=new LinkedBlockingQueue();
		// Set before the listener is added because the heartbeat thread sleeps this interval
		// before every beat, including the first.
		client.setHeartBeatInterval(500);
		client.addHeartBeatListener(new HeartBeatListener()
		{
			public void handleHeartBeat(HeartBeatEvent event)
			{
				beats.add(event);
			}
		});
		HeartBeatEvent event=(HeartBeatEvent)beats.poll(10,TimeUnit.SECONDS);
		System.out.println("Heartbeat: "+event.getProtocol()+" "+event.getHost()+":"+event.getPort()+" alive "+event.isAgentAlive());

		client.unregisterMBean(timer);
		System.out.println("Unregistered; registered now "+client.isRegistered(timer));
		client.disconnect();
	}
}
