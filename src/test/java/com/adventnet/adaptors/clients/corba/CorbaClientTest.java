/*
 * Runs each CorbaClient operation against two StandInAdaptor servers that are started once for the
 * whole class in this JVM. One server is open, and the other requires the user admin with the
 * password secret. Both servers keep their MBeans for the whole run, so each test names its MBeans
 * in a domain of its own. Events that arrive on other threads (notifications and heartbeats) go
 * into a BlockingQueue. The test polls that queue with a timeout, so a missing event fails the
 * test instead of hanging it.
 */
package com.adventnet.adaptors.clients.corba;

import com.adventnet.adaptors.Protocol;
import com.adventnet.adaptors.clients.HeartBeatEvent;
import com.adventnet.adaptors.clients.HeartBeatListener;
import com.adventnet.agent.security.AuthenticationException;
import com.adventnet.agent.security.UserContext;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

import org.omg.CORBA.SystemException;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StandInAdaptor;

import static org.junit.Assert.*;

/**
 * Each job of CorbaClient against the stand-in adaptor, started in this JVM.
 */

public class CorbaClientTest
{
	static int port;
	static int securePort;
	static ObjectName delegate;
	static final String TIMER="javax.management.timer.Timer";
	static final String RELATIONS="javax.management.relation.RelationService";
	/**
	 * Parameter types of Timer.addNotification(String type, String message, Object userData, Date
	 * date), which returns the Integer id of the new notification.
	 */
	static final String[] NOTIFICATION_SIGNATURE={ "java.lang.String","java.lang.String","java.lang.Object","java.util.Date" };

	@BeforeClass
	public static void startAdaptors() throws Exception
	{
		port=freePort();
		securePort=freePort();
		// The open adaptor is bound as AdventnetCorbaFactory, which connect() below reaches with a
		// null factory name; the NoSuchFactory case in connectRefusesAWrongPortOrName shows that
		// the name is checked.
		StandInAdaptor.start(port,"AdventnetCorbaFactory",null,null);
		// A non-null user turns authentication on for this adaptor only.
		StandInAdaptor.start(securePort,"SecureFactory","admin","secret");
		delegate=new ObjectName("JMImplementation:type=MBeanServerDelegate");
	}

	static int freePort() throws Exception
	{
		// Port 0 lets the system pick a free port; after close, getLocalPort still returns the
		// port the socket was bound to, and the adaptor then binds that port.
		ServerSocket socket=new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * A value that the server cannot read back, as when it lacks the value's class.
	 */
	static class Unreadable implements Serializable
	{
		/**
		 * Serialization calls this private hook only while reading, so the value is written out
		 * fine on the client but fails when the server reads it back.
		 */
		private void readObject(ObjectInputStream in) throws IOException
		{
			throw new InvalidObjectException("unreadable");
		}
	}

	static CorbaClient connect() throws Exception
	{
		CorbaClient client=new CorbaClient();
		client.connect("localhost",port,null);
		return client;
	}

	@Test
	public void connectReadsTheMBeanServerId() throws Exception
	{
		CorbaClient client=connect();
		assertTrue(client.getMBeanServerID().startsWith("vm_"));
	}

	@Test
	public void connectRefusesAWrongPortOrName() throws Exception
	{
		try
		{
			// A port from freePort has nothing listening on it, so the connect is expected to
			// fail.
			new CorbaClient().connect("localhost",freePort(),null);
			fail();
		}
		catch(ConnectException e){}
		try
		{
			new CorbaClient().connect("localhost",port,"NoSuchFactory");
			fail();
		}
		catch(ConnectException e){}
	}

	@Test
	public void authenticationGuardsEveryCall() throws Exception
	{
		CorbaClient client=new CorbaClient();
		client.connect("localhost",securePort,"SecureFactory");
		try
		{
			// Before authenticate, the test expects even a read to be refused with
			// IllegalStateException.
			client.getMBeanCount();
			fail();
		}
		catch(IllegalStateException e)
		{
			assertEquals("Access denied",e.getMessage());
		}
		try
		{
			client.authenticate(new UserContext("admin","wrong"));
			fail();
		}
		catch(AuthenticationException e){}
		// A new client is connected for the right password, so the refused client is not reused.
		client=new CorbaClient();
		client.connect("localhost",securePort,"SecureFactory");
		client.authenticate(new UserContext("admin","secret"));
		assertTrue(client.getMBeanServerID().length() > 0);
		assertTrue(client.getMBeanCount().intValue() > 0);
	}

	@Test
	public void createMBeanInAllFourForms() throws Exception
	{
		CorbaClient client=connect();
		ObjectName name=new ObjectName("create:type=Timer");
		assertEquals(name,client.createMBean(TIMER,name).getObjectName());
		// The cast picks the overload that takes a loader name; with a null loader, JMX loads the
		// class with the class loader of the MBeanServer itself.
		assertEquals(TIMER,client.createMBean(TIMER,new ObjectName("create:type=Timer3"),(ObjectName)null).getClassName());
		// RelationService has the constructor RelationService(boolean immediatePurgeFlag), which
		// the primitive signature string boolean names.
		assertEquals(RELATIONS,client.createMBean(RELATIONS,new ObjectName("create:type=Relations"),new Object[] { Boolean.TRUE },new String[] { "boolean" }).getClassName());
		assertEquals(RELATIONS,client.createMBean(RELATIONS,new ObjectName("create:type=Relations4"),null,new Object[] { Boolean.TRUE },new String[] { "boolean" }).getClassName());
		try
		{
			// The name from the first createMBean is still registered, so this second call is
			// refused.
			client.createMBean(TIMER,name);
			fail();
		}
		catch(InstanceAlreadyExistsException e){}
	}

	@Test
	public void registerAndUnregister() throws Exception
	{
		CorbaClient client=connect();
		ObjectName name=new ObjectName("register:type=Timer");
		ObjectName model=new ObjectName("register:type=Model");
		assertEquals(TIMER,client.registerMBean(new javax.management.timer.Timer(),name).getClassName());
		// ObjectReference is the managed resource type that RequiredModelMBean supports; the
		// managed resource here is an empty list.
		assertEquals(model,client.registerAsModelMBean(new ArrayList(),"ObjectReference",model).getObjectName());
		assertTrue(client.isInstanceOf(model,"javax.management.modelmbean.RequiredModelMBean"));
		client.unregisterMBean(name);
		client.unregisterMBean(model);
		assertFalse(client.isRegistered(name));
		try
		{
			// The first unregisterMBean already removed this name, so a second call finds nothing.
			client.unregisterMBean(name);
			fail();
		}
		catch(InstanceNotFoundException e){}
	}

	@Test
	public void readAttributes() throws Exception
	{
		CorbaClient client=connect();
		assertEquals(client.getMBeanServerID(),client.getAttribute(delegate,"MBeanServerId"));
		AttributeList list=client.getAttributes(delegate,new String[] { "ImplementationName","MBeanServerId" });
		assertEquals(2,list.size());
		// The test relies on getAttributes keeping the requested order, so index 1 holds
		// MBeanServerId.
		assertEquals(client.getMBeanServerID(),((Attribute)list.get(1)).getValue());
		try
		{
			client.getAttribute(delegate,"NoSuchAttribute");
			fail();
		}
		catch(AttributeNotFoundException e){}
	}

	@Test
	public void writeAttributes() throws Exception
	{
		CorbaClient client=connect();
		ObjectName name=new ObjectName("write:type=Timer");
		client.createMBean(TIMER,name);
		client.setAttribute(name,new Attribute("SendPastNotifications",Boolean.TRUE));
		assertEquals(Boolean.TRUE,client.getAttribute(name,"SendPastNotifications"));
		AttributeList list=new AttributeList();
		list.add(new Attribute("SendPastNotifications",Boolean.FALSE));
		// setAttributes returns only the attributes it actually set, so a size of 1 means the
		// value was written.
		assertEquals(1,client.setAttributes(name,list).size());
		assertEquals(Boolean.FALSE,client.getAttribute(name,"SendPastNotifications"));
		try
		{
			client.setAttribute(name,new Attribute("SendPastNotifications",new Unreadable()));
			fail();
		}
		catch(InvalidAttributeValueException e){}
	}

	@Test
	public void invokeAnOperation() throws Exception
	{
		CorbaClient client=connect();
		ObjectName name=new ObjectName("invoke:type=Timer");
		client.createMBean(TIMER,name);
		// The date is a minute ahead and the Timer is never started, so nothing fires; the
		// returned id is used only to read the type back through getNotificationType(Integer).
		Object id=client.invoke(name,"addNotification",new Object[] { "invoked","",null,new Date(System.currentTimeMillis()+60000) },NOTIFICATION_SIGNATURE);
		assertEquals("invoked",client.invoke(name,"getNotificationType",new Object[] { id },new String[] { "java.lang.Integer" }));
	}

	@Test
	public void lookMBeansUp() throws Exception
	{
		CorbaClient client=connect();
		assertTrue(client.queryNames(null,null).contains(delegate));
		// The pattern is expected to match one MBean, the MBeanServerDelegate, in the
		// JMImplementation domain.
		assertEquals(1,client.queryMBeans(new ObjectName("JMImplementation:*"),null).size());
		assertTrue(client.isRegistered(delegate));
		assertTrue(client.isInstanceOf(delegate,"javax.management.MBeanServerDelegate"));
		assertEquals(delegate,client.getObjectInstance(delegate).getObjectName());
		assertEquals("javax.management.MBeanServerDelegate",client.getMBeanInfo(delegate).getClassName());
		assertEquals(client.queryNames(null,null).size(),client.getMBeanCount().intValue());
		// The adaptor makes its MBeanServer with MBeanServerFactory.newMBeanServer() and no
		// domain, so JMX gives it DefaultDomain.
		assertEquals("DefaultDomain",client.getDefaultDomain());
	}

	@Test
	public void instantiateInAllFourForms() throws Exception
	{
		CorbaClient client=connect();
		Object[] params={ "made" };
		String[] signature={ "java.lang.String" };
		// instantiate builds an object without registering it; a new ArrayList equals any empty
		// list, so equality shows that the right class was made.
		assertEquals(new ArrayList(),client.instantiate("java.util.ArrayList"));
		assertEquals(new ArrayList(),client.instantiate("java.util.ArrayList",(ObjectName)null));
		assertEquals("made",client.instantiate("java.lang.String",params,signature));
		assertEquals("made",client.instantiate("java.lang.String",null,params,signature));
	}

	@Test
	public void notificationsReachTheListenerThroughTheFilter() throws Exception
	{
		CorbaClient client=connect();
		ObjectName name=new ObjectName("notify:type=Timer");
		client.createMBean(TIMER,name);
		final BlockingQueue received=new LinkedBlockingQueue();
		NotificationListener listener=new NotificationListener()
		{
			public void handleNotification(Notification notification,Object handback)
			{
				received.add(notification.getType()+" "+handback);
			}
		};
		NotificationFilter filter=new NotificationFilter()
		{
			public boolean isNotificationEnabled(Notification notification)
			{
				return !notification.getType().equals("refused");
			}
		};
		// The filter and the handback "back" both go to the server, which asks the filter about
		// each notification; an accepted notification arrives as its type followed by the
		// handback.
		client.addNotificationListener(name,listener,filter,"back");
		// Both notifications share one date 200 ms ahead, so after start they fall due together
		// and only the filter decides which one arrives.
		Date soon=new Date(System.currentTimeMillis()+200);
		client.invoke(name,"addNotification",new Object[] { "refused","",null,soon },NOTIFICATION_SIGNATURE);
		client.invoke(name,"addNotification",new Object[] { "accepted","",null,soon },NOTIFICATION_SIGNATURE);
		client.invoke(name,"start",new Object[0],new String[0]);
		assertEquals("accepted back",received.poll(10,TimeUnit.SECONDS));
		// No second arrival within 500 ms shows that the refused notification was dropped, not
		// just late.
		assertNull(received.poll(500,TimeUnit.MILLISECONDS));
		client.removeNotificationListener(name,listener);
		try
		{
			client.removeNotificationListener(name,listener);
			fail();
		}
		catch(ListenerNotFoundException e){}

		ObjectName listenerName=new ObjectName("notify:type=Relations");
		client.createMBean(RELATIONS,listenerName,new Object[] { Boolean.TRUE },new String[] { "boolean" });
		// RelationService is itself a NotificationListener, so it can be added by its ObjectName;
		// this exercises the listener-name forms of add and remove.
		client.addNotificationListener(name,listenerName,null,null);
		client.removeNotificationListener(name,listenerName);
		try
		{
			client.removeNotificationListener(name,listenerName);
			fail();
		}
		catch(ListenerNotFoundException e){}

		// an MLet sends no notifications: the server's refusal reaches the caller
		ObjectName silent=new ObjectName("notify:type=MLet");
		client.createMBean("javax.management.loading.MLet",silent);
		// The refusal is expected as a CORBA SystemException rather than a JMX exception, both for
		// a listener object and for a listener name.
		try
		{
			client.addNotificationListener(silent,listener,filter,null);
			fail();
		}
		catch(SystemException e){}
		try
		{
			client.addNotificationListener(silent,listenerName,null,null);
			fail();
		}
		catch(SystemException e){}
	}

	@Test
	public void heartBeatTellsWhetherTheAgentIsAlive() throws Exception
	{
		CorbaClient client=connect();
		final BlockingQueue beats=new LinkedBlockingQueue();
		// The interval is set before the listener because the heartbeat thread started by the
		// first listener reads it before each sleep; left at the default 10000 ms, the first beat
		// could come after the ten-second poll has given up.
		client.setHeartBeatInterval(100);
		client.addHeartBeatListener(new HeartBeatListener()
		{
			public void handleHeartBeat(HeartBeatEvent event)
			{
				beats.add(event);
			}
		});
		// The first beat is expected to carry the host, port and IIOP protocol of this client's
		// connection and the same MBeanServer id that the client reports.
		HeartBeatEvent event=(HeartBeatEvent)beats.poll(10,TimeUnit.SECONDS);
		assertEquals("localhost",event.getHost());
		assertEquals(port,event.getPort());
		assertEquals(Protocol.IIOP,event.getProtocol());
		assertTrue(event.isAgentAlive());
		assertEquals(client.getMBeanServerID(),event.getMBeanServerID());
		client.disconnect();
		// Beats queued before disconnect reported the agent alive; clearing them lets the next
		// poll take a beat made after disconnect, which is expected to report the agent down.
		beats.clear();
		assertFalse(((HeartBeatEvent)beats.poll(10,TimeUnit.SECONDS)).isAgentAlive());
	}
}
