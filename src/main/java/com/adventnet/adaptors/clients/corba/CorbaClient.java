/*
 * Forwards JMX MBeanServer calls to a remote server object found through the CORBA naming service.
 * connect must run first: it starts the ORB, resolves the remote factory by name, and reads the
 * server ID when the server does not require authentication. When the server requires
 * authentication, authenticate must succeed before other calls, because checkAccess refuses every
 * call while connectMode is false. Each operation converts its JMX arguments to byte arrays with
 * Java serialization, calls the matching remote method, turns the Corba* exceptions into their JMX
 * counterparts, and deserializes the returned bytes. Local notification listeners are wrapped in
 * CORBA servants kept in listenerTable, so that removal can hand the same servant back to the
 * server.
 */
package com.adventnet.adaptors.clients.corba;

import com.adventnet.adaptors.Protocol;
import com.adventnet.adaptors.clients.AbstractClient;
import com.adventnet.adaptors.clients.HeartBeatEvent;
import com.adventnet.adaptors.clients.HeartBeatListener;
import com.adventnet.adaptors.corba.NotificationFilterImpl;
import com.adventnet.adaptors.corba.NotificationListenerImpl;
import com.adventnet.adaptors.corba.server.CorbaAttributeNotFoundException;
import com.adventnet.adaptors.corba.server.CorbaAuthenticationException;
import com.adventnet.adaptors.corba.server.CorbaDeserializeException;
import com.adventnet.adaptors.corba.server.CorbaInstanceAlreadyExistsException;
import com.adventnet.adaptors.corba.server.CorbaInstanceNotFoundException;
import com.adventnet.adaptors.corba.server.CorbaIntrospectionException;
import com.adventnet.adaptors.corba.server.CorbaInvalidAttributeValueException;
import com.adventnet.adaptors.corba.server.CorbaListenerNotFoundException;
import com.adventnet.adaptors.corba.server.CorbaMBeanException;
import com.adventnet.adaptors.corba.server.CorbaMBeanRegistrationException;
import com.adventnet.adaptors.corba.server.CorbaNotCompliantMBeanException;
import com.adventnet.adaptors.corba.server.CorbaReflectionException;
import com.adventnet.adaptors.corba.server.RemoteMBeanServer;
import com.adventnet.adaptors.corba.server.RemoteMBeanServerHelper;
import com.adventnet.agent.security.AuthenticationException;
import com.adventnet.agent.security.UserContext;
import com.adventnet.agent.utilities.encryption.MD5Encryption;
import com.adventnet.services.authentication.AuthInfoReaderWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.util.Hashtable;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.OperationsException;
import javax.management.QueryExp;
import javax.management.ReflectionException;

import org.omg.CORBA.ORB;
import org.omg.CosNaming.NameComponent;
import org.omg.CosNaming.NamingContext;
import org.omg.CosNaming.NamingContextHelper;

/**
 * Client that talks to a remote MBeanServer over CORBA (IIOP).
 */ 

public class CorbaClient extends AbstractClient
{

	/**
	 * Empty until connect (with authentication disabled) or authenticate reads the delegate's
	 * MBeanServerId attribute; it is also carried in every heartbeat event.
	 */
	public  String mbeanServerID="";				
	
	/**
	 * Remote stub resolved by connect; it is null before connect, after disconnect and after a
	 * failed authenticate, and the methods that test it return null in that state.
	 */
	private  // Remote Object reference	
	RemoteMBeanServer factory=null; 
    /**
     * Set by connect and needed so that listener and filter servants can be connected, letting the
     * remote server call back into this process.
     */
    private ORB orb=null;
    /**
     * Set true only by a successful authenticate; when the server reports authentication enabled,
     * checkAccess rejects every call while this is false.
     */
    boolean connectMode=false;
    /**
     * Maps each local NotificationListener to the NotificationListenerImpl servant registered for
     * it; adding the same listener again replaces the earlier servant in the map.
     */
    private Hashtable listenerTable = new Hashtable();
    			
		 
	   /**
	    * Wraps the listener and filter in servants, records the listener servant in listenerTable,
	    * connects both to the ORB, then registers them remotely with the serialized object name
	    * and handback. The table entry is written before the remote call, so it stays even if that
	    * call throws.
	    */
	   public void addNotificationListener(ObjectName observedObject , NotificationListener listener , NotificationFilter filter , Object handback)
  			throws InstanceNotFoundException 
       {
           checkAccess();
			NotificationListenerImpl notifier = new NotificationListenerImpl (listener);
            NotificationFilterImpl filterImpl = new NotificationFilterImpl(filter);
            
            // Corba server will fail to callback notifications if listener object 
            // is not connected to orb	 

            listenerTable.put(listener,notifier);
            // orb is null when connect has not run; the servants are then passed to the server
            // without being connected.
            if (orb != null){
                orb.connect(notifier);
                orb.connect(filterImpl); 
            }	

		try
	 	{	
			// A null handback is replaced by an Integer of 10, so a serialized value is always
			// sent.
			if (handback == null)
				handback = new Integer(10);

	 		// Both a missing MBean and a server-side deserialization failure surface as
	 		// InstanceNotFoundException with a "Corba Client :: " prefix.
	 		factory.addNotificationListener(serialize(observedObject), notifier,filterImpl, serialize(handback));
 		}
 		catch(CorbaInstanceNotFoundException e)
 		{
 			throw new InstanceNotFoundException("Corba Client :: "+e.getMessage());
 		}
		catch(CorbaDeserializeException be)
		{
 			throw new InstanceNotFoundException("Corba Client :: "+ be.getMessage());
 		}
    }


  	/**
  	 * The listener here is an MBean named by ObjectName, so only the filter becomes a local
  	 * servant; nothing goes into listenerTable, and removal must use the ObjectName overload.
  	 */
  	public void addNotificationListener(ObjectName observedObject , ObjectName listenerName , NotificationFilter filter , Object handback)
	  			throws InstanceNotFoundException 
     {
	           checkAccess();
                NotificationFilterImpl filterImpl = new NotificationFilterImpl(filter);

                if (orb != null){ 
                    orb.connect(filterImpl);
                }
			try
		 	{	
                if (handback == null)
					handback = new Integer(10);

		 		factory.addNotificationListener2(serialize(observedObject) , serialize(listenerName) ,filterImpl , serialize(handback));
	 		}
	 		catch(CorbaInstanceNotFoundException e)
	 		{
	 			throw new InstanceNotFoundException("Corba Client :: "+ e.getMessage());
	 		}
			catch(CorbaDeserializeException be)
			{
	 			throw new InstanceNotFoundException("Corba Client :: "+be.getMessage());
	 		}
     }

    /**
     * Hashes the password with MD5Encryption using the salt that AuthInfoReaderWriter returns for
     * the user name, then sends the serialized UserContext. On success connectMode becomes true
     * and the server ID is fetched. On CorbaAuthenticationException the factory reference is
     * dropped, so connect must run again before any retry.
     */
    public void authenticate(UserContext userContext) throws AuthenticationException
    {
        try{ 
            String username = userContext.getUserName();
            String password = userContext.getPassword();
            UserContext newUserContext = new UserContext(username,MD5Encryption.encryptPassword(password, AuthInfoReaderWriter.getSalt(username)));
            factory.authenticate(serialize(newUserContext));
            connectMode = true; 
            try
                {
					// This runs only after connectMode is set, so the getAttribute call passes
					// checkAccess; any failure here is ignored and mbeanServerID keeps its
					// previous value.
					Object obj=getAttribute(new ObjectName("JMImplementation:type=MBeanServerDelegate"),"MBeanServerId");
					if(obj!=null)
						mbeanServerID=(String)obj;
				}
				catch(Exception e){}
        }
        catch(CorbaAuthenticationException e){
            connectMode = false; 
            factory = null;
            throw new AuthenticationException(e.getMessage());
        }
    }
 		 
	/**
	 * Throws IllegalStateException only when the remote server says authentication is enabled and
	 * authenticate has not succeeded. With no factory, isAuthenticationEnabled yields false, so
	 * this check passes and the caller then returns null on its own factory test.
	 */
	private void checkAccess()
    {
        if ( isAuthenticationEnabled() && !connectMode ) {
                throw new IllegalStateException("Access denied");
        }
        return;
    }

	/**
	 * Stores the target, builds ORB arguments, looks up the factory in the naming service and
	 * narrows it to RemoteMBeanServer. For example, connect("h", 900, null) passes -ORBInitialHost
	 * h -ORBInitialPort 900 and resolves the name "AdventnetCorbaFactory". Any exception becomes a
	 * ConnectException that carries only the message.
	 */
	public void connect(String rHost , int rPort ,Object requiredObject) throws ConnectException {
        try
	 	{ 
			host=rHost;
			port=rPort;
			adaptorInfo=requiredObject;
			String factoryName="AdventnetCorbaFactory";
			// A non-null requiredObject is cast to String and used as the naming-service entry;
			// any other type fails the cast and ends as a ConnectException.
			if(adaptorInfo != null)
				factoryName=(String)adaptorInfo;
			String[] args ;
			// With no host, only the port is given, and the ORB falls back to its default initial
			// host.
			if(host == null )
				args = new String[] { 
			    	"-ORBInitialPort", String.valueOf( port )
			  	};
			else
				args = new String[] { 
		    		"-ORBInitialHost", host ,
		    		"-ORBInitialPort", String.valueOf( port )
			  	};
			orb = ORB.init( args , null );
	        NamingContext ncRef = NamingContextHelper.narrow(orb.resolve_initial_references("NameService"));
	        NameComponent nc = new NameComponent(factoryName,"");
	        NameComponent path[] = { nc };
	        factory = RemoteMBeanServerHelper.narrow(ncRef.resolve(path));	
            // With authentication disabled the server ID can be read at once; with it enabled,
            // getAttribute would be refused here, so the read waits for authenticate.
            if ( !isAuthenticationEnabled()) {
                connectMode = false;
                Object obj=getAttribute(new ObjectName("JMImplementation:type=MBeanServerDelegate"),"MBeanServerId");
                if(obj!=null)
                    mbeanServerID=(String)obj;
                }

        }
	 	catch(Exception e)
	 	{
	 			throw new ConnectException(e.getMessage());
	 	}								
	}				
	
    /**
     * Returns null when not connected. The name is serialized, the class name is sent as a plain
     * string, and each Corba* exception is rethrown as its JMX type. A CorbaDeserializeException
     * is swallowed, leaving returnObjectByte null, and deSerialize then yields null, so the caller
     * gets null rather than an exception.
     */
    public ObjectInstance createMBean(String className , ObjectName name)
       	 	 				throws ReflectionException,InstanceAlreadyExistsException,MBeanRegistrationException,
       	 						MBeanException,NotCompliantMBeanException
	{ 
	        checkAccess();
			if(factory==null)					
					return null;
			byte[] returnObjectByte=null;					
			try 
		 	{
				returnObjectByte=factory.createMBean(className,serialize(name));
			}  
			catch(CorbaReflectionException e)
			{
				throw new ReflectionException(e,e.getMessage());
			}
			catch(CorbaInstanceAlreadyExistsException e)
			{
				throw new InstanceAlreadyExistsException(e.getMessage());
			}
			
			catch(CorbaMBeanRegistrationException e)
			{
				throw new MBeanRegistrationException(e,e.getMessage());
			}
			catch(CorbaMBeanException e)
			{
				throw new MBeanException(e,e.getMessage());
			}
			catch(CorbaNotCompliantMBeanException e)
			{
				throw new NotCompliantMBeanException(e.getMessage());
			}
			catch(CorbaDeserializeException e)
			{}

			return (ObjectInstance)deSerialize(returnObjectByte);
		}

  		/**
  		 * Same flow through createMBean3, plus InstanceNotFoundException when the server cannot
  		 * find the class loader MBean named by loaderName.
  		 */
  		public ObjectInstance createMBean(String className , ObjectName objectName , ObjectName loaderName)
            	throws ReflectionException,InstanceAlreadyExistsException,MBeanRegistrationException,
            			MBeanException,NotCompliantMBeanException,InstanceNotFoundException{ 
 				checkAccess();
				if(factory==null)
						return null;
				byte[] returnObjectByte=null;					
				try 
	 		 	{
						returnObjectByte=factory.createMBean3(className,serialize(objectName),serialize(loaderName));
						
	 				} 
					catch(CorbaReflectionException e)
					{
						throw new ReflectionException(e,e.getMessage());
					}
					catch(CorbaInstanceAlreadyExistsException e)
					{
						throw new InstanceAlreadyExistsException(e.getMessage());
					}
					catch(CorbaMBeanRegistrationException e)
					{
						throw new MBeanRegistrationException(e,e.getMessage());

					}
					catch(CorbaMBeanException e)
					{
						throw new MBeanException(e,e.getMessage());
					}
					catch(CorbaNotCompliantMBeanException e)
					{
						throw new NotCompliantMBeanException(e.getMessage());
					}
					catch(CorbaInstanceNotFoundException e)
					{
						throw new InstanceNotFoundException(e.getMessage());
					}
					catch(CorbaDeserializeException e)
					{}


				return (ObjectInstance)deSerialize(returnObjectByte);				
			}
  
	/**
	 * params and signature are each serialized as one whole array, so every parameter must be
	 * Serializable; otherwise serialize returns null and null is what the server receives.
	 */
	public ObjectInstance createMBean(String className , ObjectName objectName , ObjectName loaderName,Object params[] , String[] signature)
    			 		throws ReflectionException, InstanceAlreadyExistsException,MBeanRegistrationException,
        					MBeanException,NotCompliantMBeanException,InstanceNotFoundException{
 				checkAccess();
				if(factory==null)								
					return null;				
				byte[] returnObjectByte=null;					
				try 
	 		 	{
		 			returnObjectByte=factory.createMBean4(className,serialize(objectName),serialize(loaderName),serialize(params),serialize(signature));
	 			} 
				catch(CorbaReflectionException e)
				{
					throw new ReflectionException(e,e.getMessage());
				}
				catch(CorbaInstanceAlreadyExistsException e)
				{
					throw new InstanceAlreadyExistsException(e.getMessage());
				}
				catch(CorbaMBeanRegistrationException e)
				{
					throw new MBeanRegistrationException(e,e.getMessage());
				}
				catch(CorbaMBeanException e)
				{
					throw new MBeanException(e,e.getMessage());
				}
				catch(CorbaNotCompliantMBeanException e)
				{
					throw new NotCompliantMBeanException(e.getMessage());
				}
				catch(CorbaInstanceNotFoundException e)
				{
					throw new InstanceNotFoundException(e.getMessage());
				}
				catch(CorbaDeserializeException e)
				{}

				return (ObjectInstance)deSerialize(returnObjectByte);				
			} 
				
  
		/**
		 * Same mapping as the other overloads, through createMBean2 with a serialized name,
		 * parameters and signature and no loader.
		 */
		public ObjectInstance createMBean(String className, ObjectName objectName,Object params[] , String[] signature)
                     		throws ReflectionException,InstanceAlreadyExistsException,MBeanRegistrationException,
                					MBeanException,NotCompliantMBeanException{

 	 				checkAccess();
					if(factory==null)										
						return null;									
					byte[] returnObjectByte=null;
					try 
		 		 	{
			 			returnObjectByte=factory.createMBean2(className,serialize(objectName),serialize(params),serialize(signature));
	 			 	} 				
					catch(CorbaReflectionException e)
					{
						throw new ReflectionException(e,e.getMessage());
					}
					catch(CorbaInstanceAlreadyExistsException e)
					{
						throw new InstanceAlreadyExistsException(e.getMessage());
					}
					catch(CorbaMBeanRegistrationException e)
					{
		 				throw new MBeanRegistrationException(e,e.getMessage());
		 			}
					catch(CorbaMBeanException e)
					{
						throw new MBeanException(e,e.getMessage());
					}
					catch(CorbaNotCompliantMBeanException e)
					{
						throw new NotCompliantMBeanException(e.getMessage());
					}
					catch(CorbaDeserializeException e)
					{}

				return (ObjectInstance)deSerialize(returnObjectByte);				
			}
				
    /**
     * Reads one object from the bytes with Java serialization. Any exception, including null input
     * or a class missing on this side, makes it return null, so callers cannot tell a null result
     * from a failed read.
     */
    private static Object
    deSerialize( byte[] data )
    {
        try
        {
            ByteArrayInputStream bais = new ByteArrayInputStream ( data );
            ObjectInputStream ois = new ObjectInputStream( bais );
            return ois.readObject();           		
        }
        catch (Exception e){}
        return null;		
    }


    /**
     * Each of the three deserialize overloads returns null without using its arguments.
     */
    public ObjectInputStream deserialize(String name,ObjectName observedObject , byte[] b)
    			throws InstanceNotFoundException,OperationsException,ReflectionException{
 			return null;
		}

    public ObjectInputStream deserialize(String name,byte[] b)
                throws OperationsException,ReflectionException{
  				return null;
  		}

    public ObjectInputStream deserialize(ObjectName observedObject , byte[] b)
            	throws InstanceNotFoundException,OperationsException {
			return null;
		}
      
    /**
     * Resets only connectMode and the factory reference; orb and listenerTable keep their values.
     */
    public void disconnect()
    {
        connectMode = false;
        factory = null;
    }	

    /**
     * Only the ObjectName is serialized; the attribute name travels as a plain CORBA string, and
     * the value comes back as serialized bytes.
     */
    public Object getAttribute(ObjectName observedObject , String attribute)
    	 	throws MBeanException,AttributeNotFoundException,InstanceNotFoundException,
    	 			ReflectionException
	   {
	 		checkAccess();	
			if(factory==null)		
				return null;
			byte[] returnObjectByte=null;
			try 
		 	{
				returnObjectByte=factory.getAttribute(serialize(observedObject),attribute);
		 		}
		 		
				catch(CorbaMBeanException e)
				{
	   				throw new MBeanException(e,e.getMessage());
				}
				catch(CorbaAttributeNotFoundException e)
				{
	   				throw new AttributeNotFoundException(e.getMessage());
				}
				catch(CorbaInstanceNotFoundException e)
				{
					throw new InstanceNotFoundException(e.getMessage());
				}
				catch(CorbaReflectionException e)
				{
	   				throw new ReflectionException(e,e.getMessage());
	   			}
				catch(CorbaDeserializeException e)
				{}


				return deSerialize(returnObjectByte);		
           }
    /**
     * Sends the whole attribute-name array as one serialized blob; checkAccess runs before the
     * factory test, as in the other methods.
     */
    public AttributeList getAttributes(ObjectName observedObject , String[] attribute)
    	 			throws InstanceNotFoundException,ReflectionException{ 
			checkAccess();
			byte[] returnObjectByte=null;
			if(factory==null)				
				return null;			
			try 
		 	{
				returnObjectByte=factory.getAttributes(serialize(observedObject),serialize(attribute));
		 		}
		 		
				catch(CorbaInstanceNotFoundException e)
				{
					throw new InstanceNotFoundException( e.getMessage());
				}
				catch(CorbaReflectionException e)
				{
	   	 				throw new ReflectionException(e,e.getMessage());
				}
				catch(CorbaDeserializeException e)
				{}

				return (AttributeList)deSerialize(returnObjectByte);				
		}
			

		/**
		 * The domain comes back as a CORBA string, so no deserialization is needed.
		 */
		public String getDefaultDomain(){		
			checkAccess();					
			if(factory==null)
				return null;
			return factory.getDefaultDomain();
		}	

		/**
		 * The remote count arrives as serialized bytes and is cast to Integer after deSerialize; a
		 * failed read gives null.
		 */
		public Integer getMBeanCount(){
			checkAccess();	
			if(factory==null)
				return null;
			return (Integer)deSerialize(factory.getMBeanCount());
		}
		
		public MBeanInfo getMBeanInfo(ObjectName observedObject)
    			throws InstanceNotFoundException,IntrospectionException,ReflectionException { 

			checkAccess();	
			if(factory==null)		
				return null;
			byte[] returnObjectByte=null;					
			try 
		 	{
				returnObjectByte=factory.getMBeanInfo(serialize(observedObject));
		 		}
		 		
				catch(CorbaInstanceNotFoundException e)
				{
					throw new InstanceNotFoundException(e.getMessage());
				}
				catch(CorbaIntrospectionException e)
				{
	   				throw new IntrospectionException(e.getMessage());
				}
				catch(CorbaReflectionException e)
				{
	   				throw new ReflectionException(e,e.getMessage());
	   			}
				catch(CorbaDeserializeException e)
				{}
	 
				return (MBeanInfo)deSerialize(returnObjectByte);		
		}	

		/**
	     *@return The MBeanServerId of the computer in which the MBeanServer is running
		*/		
		public String getMBeanServerID()
		{
			return mbeanServerID;
		}
		
		/**
		 * A CorbaDeserializeException is swallowed, so the result is null rather than an
		 * exception.
		 */
		public ObjectInstance getObjectInstance(ObjectName observedObject) throws InstanceNotFoundException 
		{ 
				checkAccess();
				if(factory==null)				
					return null;
				byte[] returnObjectByte=null;								
				try 
		 		 	{
							returnObjectByte=factory.getObjectInstance(serialize(observedObject));					
					}
					catch(CorbaInstanceNotFoundException e)
					{
							throw new InstanceNotFoundException(e.getMessage());
					}	
					catch(CorbaDeserializeException e)
					{}
				return (ObjectInstance)deSerialize(returnObjectByte);				
		}	
		
		/**
		 * The remote instantiate methods declare no deserialization exception, so only reflection
		 * and MBean errors are mapped here and in the overloads below.
		 */
		public Object instantiate(String className ) 
    			throws ReflectionException,MBeanException { 
				checkAccess();
				if(factory==null)					
					return null;				
				byte[] returnObjectByte=null;
				try 
		 		 	{
							returnObjectByte=factory.instantiate(className);					
					}
	 					catch(CorbaReflectionException e)
					{
							throw new ReflectionException(e,e.getMessage());
					}
	 					catch(CorbaMBeanException e)
					{
							throw new MBeanException(e,e.getMessage());
					}
				return deSerialize(returnObjectByte);				
		}
		
			
		/**
		 * Adds InstanceNotFoundException for a loader MBean that the server cannot find.
		 */
		public Object instantiate(String className , ObjectName loaderName )
    			throws ReflectionException,MBeanException,InstanceNotFoundException { 
				checkAccess();
				if(factory==null)					
					return null;
				byte[] returnObjectByte=null;										
				try 
		 		 	{
							returnObjectByte=factory.instantiate3(className,serialize(loaderName));					
					}
	 					catch(CorbaReflectionException e)
					{
							throw new ReflectionException(e,e.getMessage());
					}
	 					catch(CorbaMBeanException e)
					{
							throw new MBeanException(e,e.getMessage());
					}	
	 					catch(CorbaInstanceNotFoundException e)
					{
							throw new InstanceNotFoundException(e.getMessage());
					}	
				return deSerialize(returnObjectByte);				
		}

		/**
		 * Loader name, parameters and signature are each serialized separately before instantiate4
		 * is called.
		 */
		public Object instantiate(String className ,ObjectName loaderName, Object params[] , String[] signature)
    			throws ReflectionException,MBeanException,InstanceNotFoundException { 				
					checkAccess();
					if(factory==null)										
						return null;				
					byte[] returnObjectByte=null;
					try 
		 		 	{
							returnObjectByte=factory.instantiate4(className,serialize(loaderName),serialize(params),serialize(signature));					
					}
	 					catch(CorbaReflectionException e)
					{
							throw new ReflectionException(e,e.getMessage());
					}
	 					catch(CorbaMBeanException e)
					{
							throw new MBeanException(e,e.getMessage());
					}	
	 					catch(CorbaInstanceNotFoundException e)
					{
							throw new InstanceNotFoundException(e.getMessage());
					}	
				return deSerialize(returnObjectByte);				
		}


		/**
		 * Parameters and signature are serialized as arrays and sent through instantiate2 with no
		 * loader.
		 */
		public Object instantiate(String className, Object params[] , String[] signature) 
                   throws ReflectionException,MBeanException{ 				
					checkAccess();
					if(factory==null)					
						return null;					
					byte[] returnObjectByte=null;										
					try 
		 		 	{
							returnObjectByte=factory.instantiate2(className,serialize(params),serialize(signature));					
					}
	 					catch(CorbaReflectionException e)
					{
							throw new ReflectionException(e,e.getMessage());
					}
	 					catch(CorbaMBeanException e)
					{
							throw new MBeanException(e,e.getMessage());
					}	
				return deSerialize(returnObjectByte);				
		}

		
		/**
		 * The operation name goes as a plain string; the returned object is deserialized, so an
		 * operation whose result cannot be read here yields null.
		 */
		public Object invoke(ObjectName observedObject ,String methodName, Object params[] , String[] signature)
        	throws InstanceNotFoundException,MBeanException,ReflectionException
		{ 						
				checkAccess();
				if(factory==null)					
					return null;
				byte[] returnObjectByte=null;				
				try 
		 		 	{
							returnObjectByte=factory.invoke(serialize(observedObject),methodName,serialize(params),serialize(signature));					
					}
	 					catch(CorbaInstanceNotFoundException e)
					{
							throw new InstanceNotFoundException(e.getMessage());
					}	
					catch(CorbaMBeanException e)
					{
							throw new MBeanException(e,e.getMessage());
					}	
					catch(CorbaReflectionException e)
					{
							throw new ReflectionException(e,e.getMessage());
					}	
					catch(CorbaDeserializeException e)
					{}

				return deSerialize(returnObjectByte);				
		}

        /**
         * Asks the remote server on every call rather than caching the answer. Any exception,
         * including the NullPointerException raised when factory is null, gives false.
         */
        public boolean isAuthenticationEnabled() {
            boolean boolVal = false;
            try {
                boolVal = factory.isAuthenticationEnabled();
            }
            catch(Exception e){
                boolVal = false;
            }
            return boolVal;
        }
            
        /**
         * Checks liveness by making a real remote getMBeanCount call and ignores its value; it
         * skips checkAccess so that it works before authentication.
         */
        public Boolean isConnectedWithAdaptor()
	 	{ 
			try
			{
				if ( factory != null) {
					factory.getMBeanCount();
					return new Boolean(true);	
					
				}
			}
		 	catch ( Exception ex ){  }
		 	return new Boolean(false);				 
	 	}
		 	
	    /**
	     * A CorbaDeserializeException yields false instead of an exception.
	     */
	    public boolean isInstanceOf(ObjectName observedObject , String className) 
    				throws InstanceNotFoundException{ 
			
				checkAccess();
				try
	 		 	{
		 			return factory.isInstanceOf(serialize(observedObject),className);										
	 			}
	 			catch(CorbaInstanceNotFoundException e)
				{
						throw new InstanceNotFoundException(e.getMessage());
				}
	 			catch(CorbaDeserializeException e)
				{
	     			return false;
	     		}
	     }

		/**
		 * A server-side deserialization failure is reported as not registered.
		 */
		public boolean isRegistered(ObjectName mbeanName) 
		{
				checkAccess();
				boolean result=false;
				try 
		 		{
		 			result=factory.isRegistered(serialize(mbeanName));
		 		}
		 		catch(CorbaDeserializeException e)
				{
		 			result=false;		 		
		 		}
		 		return result;
		}	
			
		/**
		 * A null ObjectName or QueryExp still serializes to valid bytes holding a null object, so
		 * the server receives an explicit null pattern or query.
		 */
		public Set queryMBeans(ObjectName observedObject , QueryExp queryExpression)
  		{
  				checkAccess();
				if(factory==null)	
					return null;
				byte[] returnObjectByte=null;
				try 
		 		 {
		 			returnObjectByte=factory.queryMBeans(serialize(observedObject),serialize(queryExpression));	
			 	}
			 	catch(CorbaDeserializeException e)
				{
			 		
			 	}
				
				return (Set)deSerialize(returnObjectByte);				
			}
  		

  		/**
  		 * Same flow as queryMBeans, but the server returns names instead of instances; a
  		 * deserialization failure gives null.
  		 */
  		public Set queryNames (ObjectName observedObject , QueryExp queryExpression )
        {
				checkAccess();
				if(factory==null)	
					return null;
				byte[] returnObjectByte=null;  	 	
			 	try 
		 		 {
		 			returnObjectByte=factory.queryNames(serialize(observedObject),serialize(queryExpression));
		 			
			 	} 
			 	catch(CorbaDeserializeException e)
				{
					
				} 
	
				
				return (Set)deSerialize(returnObjectByte);				
		}
    
 		/**
 		 * Sends the serialized MBean object together with the key string, so the instance must be
 		 * Serializable to reach the server.
 		 */
 		public ObjectInstance registerAsModelMBean(Object mbeanInstance,String key,ObjectName mbeanName) throws
				InstanceAlreadyExistsException, MBeanRegistrationException,NotCompliantMBeanException {
			checkAccess();
			if(factory==null)				
				return null;
			byte[] returnObjectByte=null;
			
			try 
			{
				returnObjectByte=factory.registerAsModelMBean(serialize(mbeanInstance),key,serialize(mbeanName));			
				
			}
			catch(CorbaMBeanRegistrationException e)
			{
				throw new MBeanRegistrationException(e,e.getMessage());
			}
			catch(CorbaNotCompliantMBeanException e)
			{
				throw new NotCompliantMBeanException(e.getMessage());			
			}
			catch(CorbaInstanceAlreadyExistsException e)
			{
				throw new InstanceAlreadyExistsException(e.getMessage());
			}
			catch(CorbaDeserializeException e)
			{}

	
			return (ObjectInstance)deSerialize(returnObjectByte);			
		}
    
		 /**
		  * Only the instance's class name is sent, as key, together with the serialized name; the
		  * object itself is not transmitted. A null mbeanInstance throws NullPointerException
		  * before the factory test.
		  */
		 public ObjectInstance registerMBean(Object mbeanInstance,ObjectName mbeanName) throws
			InstanceAlreadyExistsException, MBeanRegistrationException,NotCompliantMBeanException {
			checkAccess();
			String key=mbeanInstance.getClass().getName();        
			if(factory==null)				
				return null;
			byte[] returnObjectByte=null;

			try 
			{
				returnObjectByte=factory.registerMBean(key,serialize(mbeanName));			
				
			}
			catch(CorbaMBeanRegistrationException e)
			{
				throw new MBeanRegistrationException(e,e.getMessage());
			}
			catch(CorbaNotCompliantMBeanException e)
			{
				throw new NotCompliantMBeanException(e.getMessage());			
			}
			catch(CorbaInstanceAlreadyExistsException e)
			{
				throw new InstanceAlreadyExistsException(e.getMessage());
			}
			catch(CorbaDeserializeException e)
			{}

	
			return (ObjectInstance)deSerialize(returnObjectByte);			
	 	}
	     
	 	 /**
	 	  * Finds the servant created by addNotificationListener for this listener. When none is
	 	  * recorded, it returns without a remote call or exception. After a successful removal the
	 	  * table entry is kept.
	 	  */
	 	 public void removeNotificationListener(ObjectName  observedObject , NotificationListener  listener ) 
    			throws InstanceNotFoundException,ListenerNotFoundException {    			
					
				checkAccess();
				
				Object listenerObj = listenerTable.get(listener);
                if ( listenerObj == null ){
                    return;
                }

                com.adventnet.adaptors.corba.server.NotificationListener notifier = (com.adventnet.adaptors.corba.server.NotificationListener) listenerObj;
				try{
					factory.removeNotificationListener(serialize(observedObject),notifier);
		 		}
		 		catch(CorbaInstanceNotFoundException e)
		 		{
		 			throw new InstanceNotFoundException("Corba Client :: "+e.getMessage());		 					
		 		}
		 		catch(CorbaListenerNotFoundException l)
		 		{
		 			throw new ListenerNotFoundException("Corba Client :: "+l.getMessage());		 					
		 		}	
		 		catch(CorbaDeserializeException d)
		 		{
		 			throw new InstanceNotFoundException("Corba Client :: "+d.getMessage());
		 		}

		 		return;
         }
	
		/**
		 * Identifies the listener MBean by serialized name, matching the ObjectName overload of
		 * addNotificationListener; a deserialization failure on the server is ignored.
		 */
		public void removeNotificationListener(ObjectName observedObject , ObjectName listenerName ) 
	    			throws InstanceNotFoundException,ListenerNotFoundException { 				

				checkAccess();
				try
	 		 	{
		 			factory.removeNotificationListener2(serialize(observedObject),serialize(listenerName));
	 			}
	 			catch(CorbaInstanceNotFoundException e)
		 		{
		 			throw new InstanceNotFoundException(e.getMessage());		 					
		 		}
		 		catch(CorbaListenerNotFoundException l)
		 		{
		 			throw new ListenerNotFoundException(l.getMessage());		 					
		 		}	
		 		catch(CorbaDeserializeException d)
		 		{}

		 		return;			
		 		
		}

	/**
	 * Builds one IIOP heartbeat from the stored host, port, isSubAgentAlive and mbeanServerID,
	 * then delivers it to each listener in list order. The listeners lock is held throughout, so
	 * registrations that synchronize on that list wait until delivery ends.
	 */
	public synchronized void sendHeartBeatEvent()
	{	 
		HeartBeatEvent hb=new HeartBeatEvent(this,host,port,Protocol.IIOP,isSubAgentAlive,mbeanServerID);
		synchronized(listeners)
		{
			int lsize=listeners.size();
			for(int i=0;i<lsize;i++)
				((HeartBeatListener)listeners.get(i)).handleHeartBeat(hb);

		}
	}
     	
	/**
	 * Writes one object with Java serialization into a fresh buffer; any failure, such as a
	 * non-Serializable object, returns null.
	 */
	private static byte[] serialize(Object obj )
	{
		try 
		{
		   	ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bos);		
			out.writeObject(obj);		
			return bos.toByteArray();
		}
		catch (Exception e) { }
		return null;				
	}


	/**
	 * A server-side deserialization failure is reported as InvalidAttributeValueException, since
	 * the attribute value is the part most likely to be unreadable there.
	 */
	public void setAttribute(ObjectName observedObject ,Attribute attribute) 
	 						throws InstanceNotFoundException,AttributeNotFoundException ,InvalidAttributeValueException,MBeanException,ReflectionException 
	{ 
		checkAccess();
		try 
		{
			factory.setAttribute(serialize(observedObject),serialize(attribute));					

		}	
		catch(CorbaAttributeNotFoundException e)
		{
				throw new AttributeNotFoundException(e.getMessage());
		}
		catch(CorbaInvalidAttributeValueException e)
		{
				throw new InvalidAttributeValueException(e.getMessage());
		}
		catch(CorbaMBeanException e)
		{
				throw new MBeanException(e,e.getMessage());
		}
		catch(CorbaReflectionException e)
		{
				throw new ReflectionException(e,e.getMessage());
		}
		catch(CorbaDeserializeException e)
		{
				throw new InvalidAttributeValueException(e.getMessage());
		}
		catch(CorbaInstanceNotFoundException e)
		{
				throw new InstanceNotFoundException(e.getMessage());
		}
		
	}		

		/**
		 * The server answers with the list of attributes it actually set, deserialized here; a
		 * deserialization failure yields null.
		 */
		public AttributeList setAttributes(ObjectName observedObject , AttributeList attributes) 
		 								throws InstanceNotFoundException,ReflectionException 
		{
			checkAccess();
			byte[] returnObjectByte=null;	
			if(factory==null)				
				return null;			
			try 
		 	{
			
				returnObjectByte=factory.setAttributes(serialize(observedObject),serialize(attributes));					
	 		}
			catch(CorbaInstanceNotFoundException e)
			{
					throw new InstanceNotFoundException(e.getMessage());		
			}
			catch(CorbaReflectionException e)
			{
					throw new ReflectionException(e,e.getMessage());
				
			}
			catch(CorbaDeserializeException e)
			{	}
		   	
			return (AttributeList)deSerialize(returnObjectByte);		
		}
		
		/**
		 * A server-side deserialization failure is ignored, so the method returns normally even
		 * though nothing may have been unregistered.
		 */
		public void unregisterMBean(ObjectName mbeanName)
 			throws InstanceNotFoundException,MBeanRegistrationException 
		{ 

			checkAccess();
			try
			{
				factory.unregisterMBean(serialize(mbeanName));
				
			}
			catch(CorbaInstanceNotFoundException e)
			{
				throw new InstanceNotFoundException(e.getMessage());		
			}
			catch(CorbaMBeanRegistrationException e)
			{
				throw new MBeanRegistrationException(e,e.getMessage()); 		
			}
			catch(CorbaDeserializeException e)
			{			}
			
			
			return;
		}	
	
}
