/*
 * Sends each RemoteOutputStream call over Java RMI to the remote object behind the inherited ref,
 * so bytes written here reach a stream in another JVM. The static initializer decides once whether
 * calls use the reflective RemoteRef.invoke with looked-up Method objects or the older newCall,
 * invoke and done sequence keyed by the operations table. None of these methods returns a value,
 * so the older path only marshals arguments, invokes and releases the call. Runtime and I/O
 * exceptions, including RemoteException, pass through unchanged, and any other checked exception
 * is wrapped in UnexpectedException.
 */
package torvilix.common.callback;

import java.io.IOException;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class RemoteOutputStreamImp_Stub extends RemoteStub implements RemoteOutputStream, Remote {

    /**
     * Index order fixes the operation numbers: close 0, flush 1, write(int) 2, write(byte[]) 3,
     * write(byte[], int, int) 4. The three write overloads are told apart only by their signature
     * strings.
     */
    private static final Operation[] operations = {
            new Operation("void close()"),
            new Operation("void flush()"),
            new Operation("void write(int)"),
            new Operation("void write(byte[])"),
            new Operation("void write(byte[], int, int)"),};

    /**
     * Paired with the operation number on older-path calls; the value differs from the input
     * stream stub's, which has a different operation set.
     */
    private static final long interfaceHash = -1559601206981153601L;
    private static final long serialVersionUID = 2;

    /**
     * Fixed by the static initializer; when it is false the Method fields are never read.
     */
    private static boolean useNewInvoke;
    private static java.lang.reflect.Method $method_close_0;
    private static java.lang.reflect.Method $method_flush_1;
    /**
     * Each of the three write overloads gets its own Method object, picked in the initializer by
     * its exact parameter list.
     */
    private static java.lang.reflect.Method $method_write_2;
    private static java.lang.reflect.Method $method_write_3;
    private static java.lang.reflect.Method $method_write_4;

    static {
        // Use the method-based invoke when RemoteRef provides it, otherwise fall back to the operation table
        try {
            java.lang.Class.forName("java.rmi.server.RemoteRef").getMethod("invoke", new java.lang.Class[]{
                java.lang.Class.forName("java.rmi.Remote"),
                java.lang.Class.forName("java.lang.reflect.Method"),
                java.lang.Class.forName("[Ljava.lang.Object;"),
                long.class
            });
            // Set before the lookups, so a lookup that fails with NoSuchMethodException still
            // resets the flag in the catch.
            useNewInvoke = true;
            $method_close_0 = java.lang.Class.forName("torvilix.common.callback.RemoteOutputStream").getMethod("close", new java.lang.Class[]{});
            $method_flush_1 = java.lang.Class.forName("torvilix.common.callback.RemoteOutputStream").getMethod("flush", new java.lang.Class[]{});
            $method_write_2 = java.lang.Class.forName("torvilix.common.callback.RemoteOutputStream").getMethod("write", new java.lang.Class[]{
                int.class
            });
            $method_write_3 = java.lang.Class.forName("torvilix.common.callback.RemoteOutputStream").getMethod("write", new java.lang.Class[]{
                byte[].class
            });
            $method_write_4 = java.lang.Class.forName("torvilix.common.callback.RemoteOutputStream").getMethod("write", new java.lang.Class[]{
                byte[].class, int.class, int.class
            });
        } catch (java.lang.NoSuchMethodException e) {
            useNewInvoke = false;
        } catch (java.lang.ClassNotFoundException e) {
            // Class initialization fails if either named class cannot be found.
            throw new NoClassDefFoundError(e.getMessage());
        }

    }

    /**
     * Leaves ref unset; calls need a RemoteRef first.
     */
    public RemoteOutputStreamImp_Stub() {
    }

    public RemoteOutputStreamImp_Stub(RemoteRef ref) {
        super(ref);
    }

    public void close() throws IOException, RemoteException {
        try {
            if (useNewInvoke) {
                // Uses the same method hash as close in RemoteInputStreamImp_Stub, matching the
                // identical close() signature.
                this.ref.invoke(this, $method_close_0, (Object[])null, -4742752445160157748L);
            } else {
                RemoteCall call = this.ref.newCall(this, operations, 0, interfaceHash);
                this.ref.invoke(call);
                this.ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void flush() throws IOException, RemoteException {
        try {
            if (useNewInvoke) {
                this.ref.invoke(this, $method_flush_1, (Object[])null, 5055409455670303531L);
            } else {
                RemoteCall call = this.ref.newCall(this, operations, 1, interfaceHash);
                this.ref.invoke(call);
                this.ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * The int is sent whole, boxed or through writeInt; this stub does not reduce it to a byte.
     */
    public void write(int value) throws IOException, RemoteException {
        try {
            if (useNewInvoke) {
                Object[] args = new Object[]{new Integer(value)};
                this.ref.invoke(this, $method_write_2, args, 1985515759536595603L);
            } else {
                RemoteCall call = this.ref.newCall(this, operations, 2, interfaceHash);

                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeInt(value);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling arguments", e);
                }

                this.ref.invoke(call);
                this.ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    public void write(byte[] data) throws IOException, RemoteException {
        try {
            if (useNewInvoke) {
                // The array is the sole argument and goes into the Object[] as one element, not
                // spread out element by element.
                Object[] args = new Object[]{data};
                this.ref.invoke(this, $method_write_3, args, 3094630799168190275L);
            } else {
                RemoteCall call = this.ref.newCall(this, operations, 3, interfaceHash);

                try {
                    ObjectOutput out = call.getOutputStream();
                    // Arrays are objects, so the older path serializes the whole array with
                    // writeObject.
                    out.writeObject(data);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling arguments", e);
                }

                this.ref.invoke(call);
                this.ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sends the whole array along with offset and length, and does no range check here. For
     * example, write(buf, 2, 3) with a 4-byte buf still sends all 4 bytes plus 2 and 3.
     */
    public void write(byte[] data, int offset, int length) throws IOException, RemoteException {
        try {
            if (useNewInvoke) {
                Object[] args = new Object[]{data, new Integer(offset), new Integer(length)};
                this.ref.invoke(this, $method_write_4, args, -6591990517308001897L);
            } else {
                RemoteCall call = this.ref.newCall(this, operations, 4, interfaceHash);

                try {
                    ObjectOutput out = call.getOutputStream();
                    // The write order is array, then offset, then length, matching the parameter
                    // order in the operation signature.
                    out.writeObject(data);
                    out.writeInt(offset);
                    out.writeInt(length);
                } catch (IOException e) {
                    throw new MarshalException("error marshalling arguments", e);
                }

                // invoke sends the marshalled arguments and done then releases the call.
                this.ref.invoke(call);
                this.ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }
}
