/*
 * Client-side RMI proxy for a remote handler: each of the six public methods forwards its call
 * through the inherited RemoteRef ref and returns or discards the unmarshalled result. A static
 * initializer checks once whether RemoteRef offers invoke(Remote, Method, Object[], long). If it
 * does, the initializer caches the reflected Method objects and calls pass them with a fixed
 * per-method hash. Otherwise useNewInvoke is false and each call uses the stream-based sequence:
 * newCall with an index into operations plus interfaceHash, marshal arguments, invoke, read the
 * result, done. RuntimeException and RemoteException pass through unchanged, and any other
 * exception is wrapped in UnexpectedException.
 */
package torvilix.common.ecaccess;

import torvilix.common.plugin.PluginEvent;
import torvilix.common.plugin.PluginInfo;

import java.rmi.server.Operation;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class HandlerServer_Stub extends RemoteStub implements HandlerInterface, RemoteServer, java.rmi.Remote {
    /**
     * Signatures for the stream-based path; the operation numbers hard-coded in the methods below
     * (getPassword 0 through handle(PluginEvent[]) 5) follow this order, so the two must be kept
     * in step.
     */
    private static final Operation[] operations = new Operation[] {
        new Operation("java.lang.String getPassword()"),
        new Operation("torvilix.common.plugin.PluginInfo getPluginInfos()[]"),
        new Operation("java.lang.String getRoot()"),
        new Operation("java.lang.String getService()"),
        new Operation("void handle(torvilix.common.plugin.PluginEvent)"),
        new Operation("void handle(torvilix.common.plugin.PluginEvent[])"),
    };
	/**
	 * Identifies the stub's interface to the server in every newCall of the stream-based path; the
	 * reflective path sends a per-method hash instead.
	 */
	private static final long interfaceHash = -1316076777203822450L;
    private static final long serialVersionUID = 2;
	/**
	 * Set once by the static initializer: true only when RemoteRef has the four-argument invoke
	 * and all six Method lookups succeed. Every remote method branches on it.
	 */
	private static boolean useNewInvoke;
    /**
     * Method objects handed to ref.invoke on the reflective path; they remain null after a
     * fallback, which is why each method tests useNewInvoke before touching them.
     */
    private static java.lang.reflect.Method $method_getPassword_0;
    private static java.lang.reflect.Method $method_getPluginInfos_1;
    private static java.lang.reflect.Method $method_getRoot_2;
    private static java.lang.reflect.Method $method_getService_3;
    private static java.lang.reflect.Method $method_handle_4;
    private static java.lang.reflect.Method $method_handle_5;

    // constructors
    public HandlerServer_Stub() {
        super();
    }
    /**
     * Wraps the given RemoteRef, which every remote method uses through the inherited ref field.
     */
    public HandlerServer_Stub(RemoteRef ref) {
        super(ref);
    }

	/**
	 * Class caches filled on first use inside the initializer's conditional expressions, so
	 * repeated lookups of the same interface resolve its name only once.
	 */
	static java.lang.Class remoteRefClass;
	static java.lang.Class remoteClass;
	static java.lang.Class methodClass;
	static java.lang.Class objectArrayClass;
	static java.lang.Class clientInterfaceClass;
	static java.lang.Class remoteServerClass;
	static java.lang.Class handlerInterfaceClass;
	static java.lang.Class pluginEventClass;
	static java.lang.Class pluginEventArrayClass;

	/**
	 * Turns the checked ClassNotFoundException into NoClassDefFoundError so it can be used inside
	 * expressions; being an Error, it escapes the NoSuchMethodException catch and fails class
	 * initialisation rather than selecting the fallback.
	 */
	static java.lang.Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}
	}
	
	static
	{
		// The first getMethod only tests for the four-argument RemoteRef.invoke and its result is
		// discarded; a NoSuchMethodException from it or from any later lookup selects the
		// stream-based path.
		try {
			//
			// If available, use the new java.lang.reflect package
			//
			(remoteRefClass != null ? remoteRefClass : (remoteRefClass = classForName("java.rmi.server.RemoteRef")))
				.getMethod("invoke", new java.lang.Class[] { 
					remoteClass != null ? remoteClass : (remoteClass = classForName("java.rmi.Remote")),
					methodClass != null ? methodClass : (methodClass = classForName("java.lang.reflect.Method")),
					objectArrayClass != null ? objectArrayClass : (objectArrayClass = classForName("[Ljava.lang.Object;")),
					long.class
				});
				
			// Set before the six lookups, so a lookup that fails below still ends with
			// useNewInvoke reset to false by the catch.
			useNewInvoke = true;
			
			// getPassword, getRoot and getService are looked up on ClientInterface, getPluginInfos
			// on RemoteServer and both handle overloads on HandlerInterface; the parameter Class
			// arrays are what tell the two handle overloads apart.
			$method_getPassword_0 = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = classForName("torvilix.common.ecaccess.ClientInterface")))
				.getMethod("getPassword",
				new java.lang.Class[] {});
				
			$method_getPluginInfos_1 = (remoteServerClass != null ? remoteServerClass : (remoteServerClass = classForName("torvilix.common.ecaccess.RemoteServer")))
				.getMethod("getPluginInfos",
				new java.lang.Class[] {});
				
			$method_getRoot_2 = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = classForName("torvilix.common.ecaccess.ClientInterface")))
				.getMethod("getRoot",
				new java.lang.Class[] {});
				
			$method_getService_3 = (clientInterfaceClass != null ? clientInterfaceClass : (clientInterfaceClass = classForName("torvilix.common.ecaccess.ClientInterface")))
				.getMethod("getService",
				new java.lang.Class[] {});
				
			$method_handle_4 = (handlerInterfaceClass != null ? handlerInterfaceClass : (handlerInterfaceClass = classForName("torvilix.common.ecaccess.HandlerInterface"))).
				getMethod("handle", new java.lang.Class[] {
					pluginEventClass != null ? pluginEventClass : (pluginEventClass = classForName("torvilix.common.plugin.PluginEvent"))
				});
					
			$method_handle_5 = (handlerInterfaceClass != null ? handlerInterfaceClass : (handlerInterfaceClass = classForName("torvilix.common.ecaccess.HandlerInterface"))).
				getMethod("handle", new java.lang.Class[] {
					pluginEventArrayClass != null ? pluginEventArrayClass : (pluginEventArrayClass = classForName("[Ltorvilix.common.plugin.PluginEvent;"))
				});        
        } catch (java.lang.NoSuchMethodException e) {
			useNewInvoke = false;
		}
    }

	// remote methods
	public String getPassword() throws java.rmi.RemoteException
	{
        try
		{
			if (useNewInvoke)
			{
				// The long is the method hash by which the server picks the target method; null
				// stands for an empty argument list.
				Object obj = ref.invoke(this, $method_getPassword_0, null, -5861010686874767637L);
				return (String) obj;
			} 
			
			// obsolete
			java.rmi.server.RemoteCall ___call = ref.newCall(this, operations, 0, interfaceHash);
			String ___result;
            // The call is sent and answered here; only then can the return value be read, and done
            // in the finally lets the reference release the call even when reading fails.
            ref.invoke(___call);
			try
			{
				java.io.ObjectInput ___in = ___call.getInputStream();
				// IOException and ClassNotFoundException while reading the reply both become
				// UnmarshalException, a RemoteException, so callers see only the declared type.
				___result = (String) ___in.readObject();
			} 
			catch (java.io.IOException e)
			{
				throw new java.rmi.UnmarshalException("error unmarshalling return", e);
			} 
			catch (ClassNotFoundException e)
			{
				throw new java.rmi.UnmarshalException("error unmarshalling return", e);
            } 
			finally
			{
				ref.done(___call);
			}
			return ___result;
		} 
		catch (java.lang.RuntimeException e)
		{
			// RuntimeException and RemoteException are rethrown unchanged; they must be caught
			// before the general Exception clause, which would otherwise wrap them.
			throw e;
		} 
		catch (java.rmi.RemoteException e)
		{
			throw e;
		}
			catch (Exception e)
		{
			// Any other checked exception from ref is wrapped, so the method still throws only
			// RemoteException.
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
    }
    
	public PluginInfo[] getPluginInfos() throws java.rmi.RemoteException
 {
        try
		{
			if (useNewInvoke)
			{
				// Same pattern as getPassword with its own hash; a reply of another type fails the
				// cast with ClassCastException, which passes through the RuntimeException catch
				// unchanged.
				Object obj = ref.invoke(this, $method_getPluginInfos_1, null, 3508804426328739289L);
				return (PluginInfo[]) obj;
			} 
			
			// obsolete
			java.rmi.server.RemoteCall ___call = ref.newCall(this, operations, 1, interfaceHash);
			PluginInfo[] ___result;
            ref.invoke(___call);
			try
			{
				java.io.ObjectInput ___in = ___call.getInputStream();
				___result = (PluginInfo[]) ___in.readObject();
			}
			catch (java.io.IOException e)
			{
				throw new java.rmi.UnmarshalException("error unmarshalling return", e);
			}
			catch (ClassNotFoundException e)
			{
				throw new java.rmi.UnmarshalException("error unmarshalling return", e);
			} 
			finally
			{
				ref.done(___call);
            }
			return ___result;
		}
		catch (java.lang.RuntimeException e)
		{
			throw e;
		} 
		catch (java.rmi.RemoteException e)
		{
			throw e;
		} 
		catch (Exception e)
		{
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
    }
    
	public String getRoot() throws java.rmi.RemoteException
 {
        try
		{
			if (useNewInvoke)
			{
				// Same two-path pattern as getPassword, differing only in the method hash and
				// operation number 2.
				Object obj = ref.invoke(this, $method_getRoot_2, null, 4122516464372817493L);
				return (String) obj;
			} 
			
			// obsolete
			java.rmi.server.RemoteCall ___call = ref.newCall(this, operations, 2, interfaceHash);
			String ___result;
            ref.invoke(___call);
			try
			{
				java.io.ObjectInput ___in = ___call.getInputStream();
				___result = (String) ___in.readObject();
            } 
			catch (java.io.IOException e)
			{
				throw new java.rmi.UnmarshalException("error unmarshalling return", e);
			} 
			catch (ClassNotFoundException e)
			{
				throw new java.rmi.UnmarshalException("error unmarshalling return", e);
            } 
			finally
			{
				ref.done(___call);
			}
			return ___result;
		} 
		catch (java.lang.RuntimeException e)
		{
			throw e;
		} 
		catch (java.rmi.RemoteException e)
		{
			throw e;
		} 
		catch (Exception e)
		{
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
    }
    
	public String getService() throws java.rmi.RemoteException
 {
        try
		{
			if (useNewInvoke)
			{
				// Same two-path pattern, with operation number 3 on the stream-based path.
				Object obj = ref.invoke(this, $method_getService_3, null, 4327205827938370651L);
				return (String) obj;
			} 
			
			// obsolete
			java.rmi.server.RemoteCall ___call = ref.newCall(this, operations, 3, interfaceHash);
			String ___result;
            ref.invoke(___call);
			try
			{
				java.io.ObjectInput ___in = ___call.getInputStream();
				___result = (String) ___in.readObject();
			}
			catch (java.io.IOException e)
			{
				throw new java.rmi.UnmarshalException("error unmarshalling return", e);
			} 
			catch (ClassNotFoundException e)
			{
				throw new java.rmi.UnmarshalException("error unmarshalling return", e);
			} 
			finally
			{
				ref.done(___call);
            }
			return ___result;
		} 
		catch (java.lang.RuntimeException e)
		{
			throw e;
		} 
		catch (java.rmi.RemoteException e)
		{
			throw e;
		} 
		catch (Exception e)
		{
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
    }
    
	public void handle(PluginEvent arg0) throws java.rmi.RemoteException
	{
        try
		{
			if (useNewInvoke)
			{
				// The event travels as the only element of the argument array; handle returns
				// void, so the invoke result is ignored.
				ref.invoke(this, $method_handle_4, new Object[] {arg0}, 5279646705428986626L);
			}
			else
			{
				// obsolete
				java.rmi.server.RemoteCall __call = ref.newCall(this, operations, 4, interfaceHash);
				try
				{
					java.io.ObjectOutput __out = __call.getOutputStream();
					// On the stream-based path the argument is written before invoke; a write
					// failure becomes MarshalException and the call is never sent.
					__out.writeObject(arg0);
				} 
				catch (java.io.IOException ex)
				{
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				} 
				// No reply value is read for a void method, so done follows invoke directly.
				ref.invoke(__call);
				ref.done(__call);
			}
		} 
		catch (java.lang.RuntimeException e)
		{
			throw e;
		} 
		catch (java.rmi.RemoteException e)
		{
			throw e;
		} 
		catch (Exception e)
		{
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
    }
    
	public void handle(PluginEvent[] arg0) throws java.rmi.RemoteException
 {
        try
		{
			if (useNewInvoke)
			{
				// The whole array is wrapped as one argument, so its elements are not spread into
				// separate parameters of the call.
				ref.invoke(this, $method_handle_5, new Object[] {arg0}, -8390535558839415911L);
			}
			else
			{			
				// obsolete
				java.rmi.server.RemoteCall __call = ref.newCall(this, operations, 5, interfaceHash);
				try
				{
					java.io.ObjectOutput __out = __call.getOutputStream();
					// The array is written as a single object, matching the one-parameter
					// signature of operation 5.
					__out.writeObject(arg0);
				}
				catch (java.io.IOException ex)
				{
					throw new java.rmi.MarshalException("error marshalling arguments", ex);
				}
				ref.invoke(__call);
				ref.done(__call);
			}
		}
		catch (java.lang.RuntimeException e)
		{
			throw e;
		} 
		catch (java.rmi.RemoteException e)
		{
			throw e;
		}
			catch (Exception e)
		{
			throw new java.rmi.UnexpectedException("undeclared checked exception", e);
		}
    }
    
}
