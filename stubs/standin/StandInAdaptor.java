// STAND-IN for the CORBA adaptor server that CorbaClient talks to; not part of the library.
package standin;

import com.adventnet.adaptors.corba.server.CorbaAuthenticationException;
import com.adventnet.adaptors.corba.server.CorbaDeserializeException;
import com.adventnet.adaptors.corba.server.CorbaListenerNotFoundException;
import com.adventnet.adaptors.corba.server.NotificationFilter;
import com.adventnet.adaptors.corba.server.NotificationListener;
import com.adventnet.adaptors.corba.server.RemoteMBeanServerOperations;
import com.adventnet.adaptors.corba.server.RemoteMBeanServer_Tie;
import com.adventnet.agent.security.UserContext;
import com.adventnet.agent.utilities.encryption.MD5Encryption;
import com.adventnet.services.authentication.AuthInfoReaderWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.modelmbean.RequiredModelMBean;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

/**
 * A small CORBA adaptor server that CorbaClient can talk to.
 * It serves the RemoteMBeanServer IDL over a real javax.management.MBeanServer of its own, in its
 * own ORB with a transient naming service, so that the tests and the example have a server.
 * Each operation deserializes its arguments, calls the MBeanServer and returns the serialized
 * result; a JMX exception comes back as the Corba exception of the same name.
 *
 * java -Dorg.omg.CORBA.SkipGmbalInit=true standin.StandInAdaptor port [factoryName] [user password]
 */

public class StandInAdaptor
{
	private MBeanServer server=MBeanServerFactory.newMBeanServer();
	private String user=null;
	private String password=null;
	private Vector forwarders=new Vector();
	private ORB orb=null;

	public static void main(String[] args) throws Exception
	{
		StandInAdaptor adaptor=start(Integer.parseInt(args[0]),args.length > 1 ? args[1] : "AdventnetCorbaFactory",
				args.length > 3 ? args[2] : null,args.length > 3 ? args[3] : null);
		System.out.println("Stand-in CORBA adaptor ready on port "+args[0]);
		adaptor.orb.run();
	}

	/**
	 * Starts the ORB and its naming service on the port, and binds the adaptor under the factory name;
	 * a null user leaves authentication off.
	 */
	public static StandInAdaptor start(int port,String factoryName,String user,String password) throws Exception
	{
		final StandInAdaptor adaptor=new StandInAdaptor();
		adaptor.user=user;
		adaptor.password=password;
		Properties props=new Properties();
		props.put("org.omg.CORBA.ORBInitialPort",String.valueOf(port));
		props.put("com.sun.corba.ee.POA.ORBServerId",String.valueOf(port));
		props.put("com.sun.corba.ee.POA.ORBPersistentServerPort",String.valueOf(port));
		adaptor.orb=ORB.init(new String[0],props);
		new com.sun.corba.ee.impl.naming.cosnaming.TransientNameService((com.sun.corba.ee.spi.orb.ORB)adaptor.orb);
		// each operation goes to the method of the same form here, and what it throws to the matching Corba exception
		RemoteMBeanServerOperations operations=(RemoteMBeanServerOperations)Proxy.newProxyInstance(StandInAdaptor.class.getClassLoader(),
				new Class[] { RemoteMBeanServerOperations.class },new InvocationHandler()
		{
			public Object invoke(Object proxy,Method method,Object[] args) throws Throwable
			{
				try
				{
					return StandInAdaptor.class.getMethod(method.getName(),method.getParameterTypes()).invoke(adaptor,args);
				}
				catch(InvocationTargetException e)
				{
					Throwable cause=e.getCause();
					try
					{
						cause=(Throwable)Class.forName(CorbaDeserializeException.class.getPackage().getName()+".Corba"
								+cause.getClass().getSimpleName()).getConstructor(new Class[] { String.class }).newInstance(new Object[] { cause.getMessage() });
					}
					catch(ClassNotFoundException none){}
					throw cause;
				}
			}
		});
		RemoteMBeanServer_Tie servant=new RemoteMBeanServer_Tie(operations);
		adaptor.orb.connect(servant);
		NamingContext naming=NamingContextHelper.narrow(adaptor.orb.resolve_initial_references("NameService"));
		naming.rebind(new NameComponent[] { new NameComponent(factoryName,"") },servant);
		return adaptor;
	}

	static Object in(byte[] data) throws CorbaDeserializeException
	{
		try
		{
			return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		}
		catch(Exception e)
		{
			throw new CorbaDeserializeException(e.toString());
		}
	}

	static byte[] out(Object obj) throws Exception
	{
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		ObjectOutputStream oos=new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.close();
		return bos.toByteArray();
	}

	/**
	 * Registered with the MBeanServer for a client's listener: asks the client's filter, then calls its listener.
	 */
	static class Forwarder implements javax.management.NotificationListener,javax.management.NotificationFilter
	{
		ObjectName name=null;
		NotificationListener listener=null;
		NotificationFilter filter=null;
		byte[] handback=null;

		public boolean isNotificationEnabled(Notification notification)
		{
			// as the MBeanServer does for listeners: the MBean itself does not cross the wire, its name does
			if(!(notification.getSource() instanceof ObjectName))
				notification.setSource(name);
			try
			{
				return filter.isNotificationEnabled(out(notification));
			}
			catch(Exception e)
			{
				return false;
			}
		}

		public void handleNotification(Notification notification,Object unused)
		{
			try
			{
				listener.handleNotification(out(notification),handback);
			}
			catch(Exception e){}
		}
	}

	public void addNotificationListener(byte[] name,NotificationListener l,NotificationFilter f,byte[] handback) throws Exception
	{
		Forwarder forwarder=new Forwarder();
		forwarder.name=(ObjectName)in(name);
		forwarder.listener=l;
		forwarder.filter=f;
		forwarder.handback=handback;
		server.addNotificationListener(forwarder.name,forwarder,forwarder,null);
		forwarders.add(forwarder);
	}

	public void addNotificationListener2(byte[] name,byte[] listenerName,NotificationFilter f,byte[] handback) throws Exception
	{
		Forwarder forwarder=new Forwarder();
		forwarder.name=(ObjectName)in(name);
		forwarder.filter=f;
		server.addNotificationListener(forwarder.name,(ObjectName)in(listenerName),forwarder,in(handback));
	}

	public void authenticate(byte[] userContext) throws Exception
	{
		Object context=in(userContext);
		if(user != null && !(context instanceof UserContext && user.equals(((UserContext)context).getUserName())
				&& MD5Encryption.encryptPassword(password,AuthInfoReaderWriter.getSalt(user)).equals(((UserContext)context).getPassword())))
			throw new CorbaAuthenticationException("Authentication failed for "+(context instanceof UserContext ? ((UserContext)context).getUserName() : null));
	}

	public byte[] createMBean(String className,byte[] name) throws Exception
	{
		return out(server.createMBean(className,(ObjectName)in(name)));
	}

	public byte[] createMBean2(String className,byte[] name,byte[] params,byte[] signature) throws Exception
	{
		return out(server.createMBean(className,(ObjectName)in(name),(Object[])in(params),(String[])in(signature)));
	}

	public byte[] createMBean3(String className,byte[] name,byte[] loaderName) throws Exception
	{
		return out(server.createMBean(className,(ObjectName)in(name),(ObjectName)in(loaderName)));
	}

	public byte[] createMBean4(String className,byte[] name,byte[] loaderName,byte[] params,byte[] signature) throws Exception
	{
		return out(server.createMBean(className,(ObjectName)in(name),(ObjectName)in(loaderName),(Object[])in(params),(String[])in(signature)));
	}

	public byte[] getAttribute(byte[] name,String attributeName) throws Exception
	{
		return out(server.getAttribute((ObjectName)in(name),attributeName));
	}

	public byte[] getAttributes(byte[] name,byte[] attributes) throws Exception
	{
		return out(server.getAttributes((ObjectName)in(name),(String[])in(attributes)));
	}

	public String getDefaultDomain()
	{
		return server.getDefaultDomain();
	}

	public byte[] getMBeanCount() throws Exception
	{
		return out(server.getMBeanCount());
	}

	public byte[] getMBeanInfo(byte[] name) throws Exception
	{
		return out(server.getMBeanInfo((ObjectName)in(name)));
	}

	public byte[] getObjectInstance(byte[] name) throws Exception
	{
		return out(server.getObjectInstance((ObjectName)in(name)));
	}

	public byte[] instantiate(String className) throws Exception
	{
		return out(server.instantiate(className));
	}

	public byte[] instantiate2(String className,byte[] params,byte[] signature) throws Exception
	{
		return out(server.instantiate(className,(Object[])in(params),(String[])in(signature)));
	}

	public byte[] instantiate3(String className,byte[] loaderName) throws Exception
	{
		return out(server.instantiate(className,(ObjectName)in(loaderName)));
	}

	public byte[] instantiate4(String className,byte[] loaderName,byte[] params,byte[] signature) throws Exception
	{
		return out(server.instantiate(className,(ObjectName)in(loaderName),(Object[])in(params),(String[])in(signature)));
	}

	public byte[] invoke(byte[] name,String operationName,byte[] params,byte[] signature) throws Exception
	{
		return out(server.invoke((ObjectName)in(name),operationName,(Object[])in(params),(String[])in(signature)));
	}

	public boolean isAuthenticationEnabled()
	{
		return user != null;
	}

	public boolean isInstanceOf(byte[] name,String className) throws Exception
	{
		return server.isInstanceOf((ObjectName)in(name),className);
	}

	public boolean isRegistered(byte[] name) throws Exception
	{
		return server.isRegistered((ObjectName)in(name));
	}

	public byte[] queryMBeans(byte[] name,byte[] query) throws Exception
	{
		return out(server.queryMBeans((ObjectName)in(name),(QueryExp)in(query)));
	}

	public byte[] queryNames(byte[] name,byte[] query) throws Exception
	{
		return out(server.queryNames((ObjectName)in(name),(QueryExp)in(query)));
	}

	public byte[] registerAsModelMBean(byte[] mbean,String key,byte[] name) throws Exception
	{
		RequiredModelMBean modelMBean=new RequiredModelMBean();
		modelMBean.setManagedResource(in(mbean),key);
		return out(server.registerMBean(modelMBean,(ObjectName)in(name)));
	}

	public byte[] registerMBean(String key,byte[] name) throws Exception
	{
		return out(server.registerMBean(server.instantiate(key),(ObjectName)in(name)));
	}

	public void removeNotificationListener(byte[] name,NotificationListener l) throws Exception
	{
		for(Iterator i=forwarders.iterator();i.hasNext();)
		{
			Forwarder forwarder=(Forwarder)i.next();
			if(forwarder.listener._is_equivalent(l))
			{
				server.removeNotificationListener((ObjectName)in(name),forwarder);
				forwarders.remove(forwarder);
				return;
			}
		}
		throw new CorbaListenerNotFoundException("No such listener");
	}

	public void removeNotificationListener2(byte[] name,byte[] listenerName) throws Exception
	{
		server.removeNotificationListener((ObjectName)in(name),(ObjectName)in(listenerName));
	}

	public void setAttribute(byte[] name,byte[] attr) throws Exception
	{
		server.setAttribute((ObjectName)in(name),(Attribute)in(attr));
	}

	public byte[] setAttributes(byte[] name,byte[] attributes) throws Exception
	{
		return out(server.setAttributes((ObjectName)in(name),(AttributeList)in(attributes)));
	}

	public void unregisterMBean(byte[] name) throws Exception
	{
		server.unregisterMBean((ObjectName)in(name));
	}
}
