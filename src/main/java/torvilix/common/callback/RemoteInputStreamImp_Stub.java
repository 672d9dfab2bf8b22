/*
 * Forwards each RemoteInputStream call over Java RMI to the remote object behind the inherited
 * ref, so a caller can read a stream that lives in another JVM as if it were local. The static
 * initializer chooses once, when the class loads, between two invocation paths. One is the
 * reflective RemoteRef.invoke(Remote, Method, Object[], long), used when it exists. The other is
 * the older newCall, invoke and done sequence, which indexes into the operations table. On the
 * older path each method writes its arguments to the call's output stream, runs the call, reads
 * any result from the input stream and then releases the call with done.
 */
package torvilix.common.callback;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

public final class RemoteInputStreamImp_Stub extends RemoteStub implements RemoteInputStream, Remote {

    /**
     * Signatures of the remote methods. A method's position here is the operation number passed to
     * newCall (available is 0, read(int) is 5, skip is 7), so reordering or inserting entries
     * changes which method the server runs on the older path.
     */
    private static final Operation[] operations = {
            new Operation("int available()"),
            new Operation("void close()"),
            new Operation("void mark(int)"),
            new Operation("boolean markSupported()"),
            new Operation("int read()"),
            new Operation("torvilix.common.callback.ByteStream read(int)"),
            new Operation("void reset()"),
            new Operation("long skip(long)")
    };

    /**
     * Sent with every older-path call together with the operation number, so the receiving side
     * can check that it dispatches against the same set of operations.
     */
    private static final long interfaceHash = 4547857602147022615L;
    /**
     * Fixed stream version for serializing the stub itself; stubs written and read by different
     * builds stay compatible as long as this value is unchanged.
     */
    private static final long serialVersionUID = 2;

    /**
     * Set only by the static initializer. When true every method uses the reflective invoke with
     * the Method fields below; when false every method uses the operations table.
     */
    private static boolean useNewInvoke;
    /**
     * Reflected interface methods handed to the reflective invoke, looked up only when the
     * four-argument invoke exists; the numeric suffix matches each method's index in operations.
     */
    private static java.lang.reflect.Method $method_available_0;
    private static java.lang.reflect.Method $method_close_1;
    private static java.lang.reflect.Method $method_mark_2;
    private static java.lang.reflect.Method $method_markSupported_3;
    private static java.lang.reflect.Method $method_read_4;
    private static java.lang.reflect.Method $method_read_5;
    private static java.lang.reflect.Method $method_reset_6;
    private static java.lang.reflect.Method $method_skip_7;

    static {
        // Use the method-based invoke when RemoteRef provides it, otherwise fall back to the operation table
        try {
            // Probes for the four-argument invoke; if it is absent, NoSuchMethodException jumps to
            // the catch before useNewInvoke is set.
            java.lang.Class.forName("java.rmi.server.RemoteRef").getMethod("invoke", new java.lang.Class[]{
                java.lang.Class.forName("java.rmi.Remote"),
                java.lang.Class.forName("java.lang.reflect.Method"),
                java.lang.Class.forName("[Ljava.lang.Object;"),
                long.class
            });
            // Set before the interface lookups, so a NoSuchMethodException from any lookup below
            // also lands in the catch, which resets the flag to false.
            useNewInvoke = true;
            $method_available_0 = java.lang.Class.forName("torvilix.common.callback.RemoteInputStream").getMethod("available", new java.lang.Class[]{});
            $method_close_1 = java.lang.Class.forName("torvilix.common.callback.RemoteInputStream").getMethod("close", new java.lang.Class[]{});
            $method_mark_2 = java.lang.Class.forName("torvilix.common.callback.RemoteInputStream").getMethod("mark", new java.lang.Class[]{
                int.class
            });
            $method_markSupported_3 = java.lang.Class.forName("torvilix.common.callback.RemoteInputStream").getMethod("markSupported", new java.lang.Class[]{});
            $method_read_4 = java.lang.Class.forName("torvilix.common.callback.RemoteInputStream").getMethod("read", new java.lang.Class[]{});
            // read() and read(int) differ only in their parameter lists, so these class arrays
            // must match the interface exactly or the wrong overload is bound.
            $method_read_5 = java.lang.Class.forName("torvilix.common.callback.RemoteInputStream").getMethod("read", new java.lang.Class[]{
                int.class
            });
            $method_reset_6 = java.lang.Class.forName("torvilix.common.callback.RemoteInputStream").getMethod("reset", new java.lang.Class[]{});
            $method_skip_7 = java.lang.Class.forName("torvilix.common.callback.RemoteInputStream").getMethod("skip", new java.lang.Class[]{
                long.class
            });
        } catch (java.lang.NoSuchMethodException e) {
            useNewInvoke = false;
        } catch (java.lang.ClassNotFoundException e) {
            // A missing class cannot be worked around, so class initialization fails with this
            // error and the stub class is unusable.
            throw new NoClassDefFoundError(e.getMessage());
        }

    }

    /**
     * Leaves ref unset; the stub cannot make calls until a RemoteRef is in place.
     */
    public RemoteInputStreamImp_Stub() {
    }

    /**
     * Normal constructor: every call below goes through the given ref.
     */
    public RemoteInputStreamImp_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * On the reflective path the result comes back boxed and is unboxed from Integer; on the older
     * path it is read with readInt, matching an int return.
     */
    public int available() throws IOException, RemoteException {
        try {
            int result;
            if (useNewInvoke) {
                // The trailing long is the method hash that the reflective invoke takes to name
                // the method; null stands for no arguments.
                Object returned = this.ref.invoke(this, $method_available_0, (Object[])null, -2481797889266269180L);
                result = ((Integer)returned).intValue();
                return result;
            }
            RemoteCall call = this.ref.newCall(this, operations, 0, interfaceHash);
            this.ref.invoke(call);
            try {
                ObjectInput in = call.getInputStream();
                result = in.readInt();
                return result;
            } catch (IOException e) {
                // A failure while reading the reply becomes UnmarshalException, a RemoteException,
                // so it passes the IOException catch below unchanged.
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                // Runs whether the read succeeds or throws, so the call is released in both cases.
                this.ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (IOException e) {
            // RemoteException is a subclass of IOException, so remote failures also leave here
            // unchanged.
            throw e;
        } catch (Exception e) {
            // Any other checked exception is undeclared by available, so it is wrapped rather than
            // rethrown as is.
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * There is no return value, so the older path only needs invoke and then done, with nothing to
     * read back.
     */
    public void close() throws IOException, RemoteException {
        try {
            if (useNewInvoke) {
                this.ref.invoke(this, $method_close_1, (Object[])null, -4742752445160157748L);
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
     * mark declares only RemoteException, so a plain IOException from the call does not pass
     * through as it does in the other methods; the last catch wraps it in UnexpectedException.
     */
    public void mark(int readLimit) throws RemoteException {
        try {
            if (useNewInvoke) {
                // Primitive arguments are boxed for the reflective invoke; for example, mark(1024)
                // sends an Integer holding 1024.
                Object[] args = new Object[]{new Integer(readLimit)};
                this.ref.invoke(this, $method_mark_2, args, -3993559610097869507L);
            } else {
                RemoteCall call = this.ref.newCall(this, operations, 2, interfaceHash);

                try {
                    // Arguments must be written before invoke, because invoke sends the call; the
                    // int goes out with writeInt.
                    ObjectOutput out = call.getOutputStream();
                    out.writeInt(readLimit);
                } catch (IOException e) {
                    // A write failure is reported as MarshalException before invoke runs.
                    throw new MarshalException("error marshalling arguments", e);
                }

                this.ref.invoke(call);
                this.ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Like mark, this method declares only RemoteException; the boolean comes back boxed as
     * Boolean, or is read with readBoolean on the older path.
     */
    public boolean markSupported() throws RemoteException {
        try {
            if (useNewInvoke) {
                Object returned = this.ref.invoke(this, $method_markSupported_3, (Object[])null, -7089082702626677323L);
                boolean supported = ((Boolean)returned).booleanValue();
                return supported;
            }
            RemoteCall call = this.ref.newCall(this, operations, 3, interfaceHash);
            this.ref.invoke(call);
            try {
                ObjectInput in = call.getInputStream();
                boolean supported = in.readBoolean();
                return supported;
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
                this.ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Follows the same pattern as available, using operation 4: the int result is unboxed or read
     * with readInt.
     */
    public int read() throws IOException, RemoteException {
        try {
            int result;
            if (useNewInvoke) {
                Object returned = this.ref.invoke(this, $method_read_4, (Object[])null, 7185478378342678703L);
                result = ((Integer)returned).intValue();
                return result;
            }
            RemoteCall call = this.ref.newCall(this, operations, 4, interfaceHash);
            this.ref.invoke(call);
            try {
                ObjectInput in = call.getInputStream();
                result = in.readInt();
                return result;
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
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
     * Sends the requested length and gets a ByteStream back. The older path reads it with
     * readObject, so its class must be loadable here; otherwise ClassNotFoundException is turned
     * into UnmarshalException.
     */
    public ByteStream read(int length) throws IOException, RemoteException {
        try {
            ByteStream result;
            if (useNewInvoke) {
                Object[] args = new Object[]{new Integer(length)};
                Object returned = this.ref.invoke(this, $method_read_5, args, -5717283041616844193L);
                // The reply is cast to ByteStream as is, so a null reply is returned as null.
                result = (ByteStream)returned;
                return result;
            }
            RemoteCall call = this.ref.newCall(this, operations, 5, interfaceHash);

            try {
                ObjectOutput out = call.getOutputStream();
                out.writeInt(length);
            } catch (IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }

            this.ref.invoke(call);
            try {
                ObjectInput in = call.getInputStream();
                result = (ByteStream) in.readObject();
                return result;
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } catch (ClassNotFoundException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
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
     * Carries no arguments and no result, and mirrors close using operation 6.
     */
    public void reset() throws IOException, RemoteException {
        try {
            if (useNewInvoke) {
                this.ref.invoke(this, $method_reset_6, (Object[])null, 7419395615006395270L);
            } else {
                RemoteCall call = this.ref.newCall(this, operations, 6, interfaceHash);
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
     * The count is sent boxed as a Long or with writeLong, and the skipped count returns the same
     * way. For example, skip(500) sends 500 and returns whatever long the server reports.
     */
    public long skip(long count) throws IOException, RemoteException {
        try {
            long skipped;
            if (useNewInvoke) {
                Object returned = this.ref.invoke(this, $method_skip_7, new Object[]{new Long(count)}, -6657565146902442675L);
                skipped = ((Long)returned).longValue();
                return skipped;
            }
            RemoteCall call = this.ref.newCall(this, operations, 7, interfaceHash);

            try {
                ObjectOutput out = call.getOutputStream();
                out.writeLong(count);
            } catch (IOException e) {
                throw new MarshalException("error marshalling arguments", e);
            }

            this.ref.invoke(call);

            try {
                ObjectInput in = call.getInputStream();
                skipped = in.readLong();
                return skipped;
            } catch (IOException e) {
                throw new UnmarshalException("error unmarshalling return", e);
            } finally {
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
