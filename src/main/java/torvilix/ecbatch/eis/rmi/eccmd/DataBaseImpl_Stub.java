/*
 * Client-side proxy for a remote object behind DataBaseInterface: each of its twenty-five methods
 * forwards one call over Java RMI and returns the server's reply or rethrows its exception. The
 * static initializer checks RemoteRef once and stores in useNewInvoke which of two calling paths
 * every method takes. The reflective path passes ref.invoke the cached Method, the arguments boxed
 * in an Object array and a per-method hash. The stream path opens a RemoteCall by operations
 * index, writes each argument, runs the call, reads the result and releases the call with done.
 * All of that state is static and shared by every instance; the only per-instance state is the
 * RemoteRef held by the superclass.
 */
package torvilix.ecbatch.eis.rmi.eccmd;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

/**
 * Implements Remote alongside DataBaseInterface, so a caller holding a DataBaseInterface reference
 * can be handed this proxy, and every method reaches the remote side through the inherited ref
 * field supplied at construction or deserialization.
 */
public final class DataBaseImpl_Stub extends RemoteStub implements torvilix.ecbatch.eis.rmi.client.DataBaseInterface, Remote {

    /**
     * Fixed serial version of the stub's serialized form, which carries its RemoteRef when the
     * stub itself is passed between VMs; if the value differs between the writing and the reading
     * side, deserialization fails with InvalidClassException.
     */
    private static final long serialVersionUID = 2;

    /**
     * Decided once during class initialization and read at the top of every method; it is false by
     * default and ends true only when RemoteRef has the four-argument invoke and every interface
     * lookup below succeeded, otherwise calls go through newCall and the operations table.
     */
    private static boolean useNewInvoke;

    /**
     * Method handles resolved on DataBaseInterface in the static initializer and handed to
     * ref.invoke on the reflective path only; the number in each name equals the index of the same
     * method in operations, so $method_executeRequest_0 pairs with entry 0.
     */
    private static Method $method_executeRequest_0;

    private static Method $method_getCatUrl_1;

    private static Method $method_getCategoriesPerResourceId_2;

    private static Method $method_getCategoriesPerUserId_3;

    private static Method $method_getCategory_4;

    private static Method $method_getCategoryArray_5;

    private static Method $method_getECUser_6;

    private static Method $method_getECUserArray_7;

    /**
     * The two getECuserEvents handles differ only by parameter types: this one is the (String,
     * Date) overload and the next one takes a Date alone, matching operations entries 8 and 9.
     */
    private static Method $method_getECuserEvents_8;

    private static Method $method_getECuserEvents_9;

    private static Method $method_getJob_10;

    private static Method $method_getJobQueues_11;

    private static Method $method_getJobsPerReception_12;

    private static Method $method_getReception_13;

    private static Method $method_getReceptionExts_14;

    private static Method $method_getSqlParameters_15;

    private static Method $method_getUrl_16;

    private static Method $method_getUrlArray_17;

    private static Method $method_getUrlsPerCategoryId_18;

    private static Method $method_getWebUser_19;

    private static Method $method_getWebUserArray_20;

    private static Method $method_getWeuCat_21;

    /**
     * insert is the one method with a primitive boolean parameter, so its lookup names
     * Boolean.TYPE and its reflective call boxes the flag.
     */
    private static Method $method_insert_22;

    private static Method $method_remove_23;

    private static Method $method_update_24;

    /**
     * Cached Class objects for the lookups below: each use tests its field for null and calls
     * classForName only the first time, so later uses of the same type, such as the repeated
     * DataBaseInterface and String lookups, reuse the stored value.
     */
    static Class class$java$rmi$server$RemoteRef;

    static Class class$java$rmi$Remote;

    static Class class$java$lang$reflect$Method;

    /**
     * Holds the class of Object[], loaded through its binary array name, because the probed invoke
     * takes the call's arguments as an Object array.
     */
    static Class array$Ljava$lang$Object;

    /**
     * The interface every $method handle is looked up on; it is loaded by the first lookup, for
     * executeRequest, and reused by the twenty-four that follow.
     */
    static Class class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface;

    static Class class$java$util$Map;

    static Class class$java$lang$String;

    static Class class$java$util$Date;

    /**
     * First parameter type of insert, remove and update; loaded by the insert lookup and reused
     * for the other two.
     */
    static Class class$torvilix$ecbatch$eis$rmi$eccmd$EccmdSession;

    static Class class$java$lang$Object;
    static {
        // Use the method-based invoke when RemoteRef offers it, otherwise fall back to the operation table
        try {
            // RemoteRef is resolved first so the probe can ask it for invoke by exact signature; a
            // missing class surfaces from classForName as NoClassDefFoundError, which the
            // NoSuchMethodException catch at the end does not handle, so class initialization then
            // fails.
            Class cl = ( class$java$rmi$server$RemoteRef != null
                    ? class$java$rmi$server$RemoteRef
                    : ( class$java$rmi$server$RemoteRef = classForName("java.rmi.server.RemoteRef") ));
            // Parameter list of the probed invoke, in the order getMethod must match: the remote
            // object, the Method to call, its arguments as Object[] and a long method hash.
            Class[] cl2 = new Class[4];
            cl2[0] = ( class$java$rmi$Remote != null
                    ? class$java$rmi$Remote
                    : ( class$java$rmi$Remote = classForName("java.rmi.Remote") ));
            cl2[1] = ( class$java$lang$reflect$Method != null
                    ? class$java$lang$reflect$Method
                    : ( class$java$lang$reflect$Method = classForName("java.lang.reflect.Method") ));
            cl2[2] = ( array$Ljava$lang$Object != null
                    ? array$Ljava$lang$Object
                    : ( array$Ljava$lang$Object = classForName("[Ljava.lang.Object;") ));
            // Long.TYPE is the primitive long, not java.lang.Long; a wrapper class here would
            // never match the invoke signature and would always select the stream path.
            cl2[3] = Long.TYPE;
            // The returned Method is not kept; only whether the lookup throws matters, and a
            // NoSuchMethodException jumps to the catch before the flag is set and before any
            // $method field is filled.
            cl.getMethod("invoke", cl2);
            // Set before the interface lookups, yet a NoSuchMethodException from any of those
            // lookups also reaches the catch and resets it, so it stays true only when all
            // twenty-five handles were found.
            useNewInvoke = true;
            // Each lookup must list the declared parameter types exactly and in order, here Map
            // then String; a signature that no longer matches DataBaseInterface throws
            // NoSuchMethodException and turns the reflective path off for every method, not just
            // this one.
            $method_executeRequest_0 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("executeRequest", new Class[] {( class$java$util$Map != null
                    ? class$java$util$Map
                    : ( class$java$util$Map = classForName("java.util.Map") )),
                            ( class$java$lang$String != null
                            ? class$java$lang$String
                            : ( class$java$lang$String = classForName("java.lang.String") ))});
            // The long parameter of getCatUrl is given as Long.TYPE directly, since primitive
            // classes need no loading or caching.
            $method_getCatUrl_1 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getCatUrl", new Class[] {
                    Long.TYPE,
                    ( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") ))});
            $method_getCategoriesPerResourceId_2 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getCategoriesPerResourceId", new Class[] {( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") ))});
            $method_getCategoriesPerUserId_3 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getCategoriesPerUserId", new Class[] {( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") ))});
            // getCategory takes only a primitive long, so its parameter array holds just
            // Long.TYPE.
            $method_getCategory_4 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getCategory", new Class[] {Long.TYPE});
            // Methods without parameters are looked up with an empty Class array; their calls
            // later pass null as the argument array.
            $method_getCategoryArray_5 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getCategoryArray", new Class[] {});
            $method_getECUser_6 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getECUser", new Class[] {( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") ))});
            $method_getECUserArray_7 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getECUserArray", new Class[] {});
            // Looked up with both String and Date so getMethod returns this overload and not the
            // Date-only one resolved next; the name alone would be ambiguous.
            $method_getECuserEvents_8 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getECuserEvents", new Class[] {( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") )),
                            ( class$java$util$Date != null
                            ? class$java$util$Date
                            : ( class$java$util$Date = classForName("java.util.Date") ))});
            $method_getECuserEvents_9 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getECuserEvents", new Class[] {( class$java$util$Date != null
                    ? class$java$util$Date
                    : ( class$java$util$Date = classForName("java.util.Date") ))});
            $method_getJob_10 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getJob", new Class[] {( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") ))});
            $method_getJobQueues_11 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getJobQueues", new Class[] {});
            $method_getJobsPerReception_12 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getJobsPerReception", new Class[] {( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") ))});
            $method_getReception_13 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getReception", new Class[] {( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") ))});
            $method_getReceptionExts_14 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getReceptionExts", new Class[] {});
            $method_getSqlParameters_15 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getSqlParameters", new Class[] {});
            $method_getUrl_16 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getUrl", new Class[] {( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") ))});
            $method_getUrlArray_17 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getUrlArray", new Class[] {});
            $method_getUrlsPerCategoryId_18 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getUrlsPerCategoryId", new Class[] {( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") ))});
            $method_getWebUser_19 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getWebUser", new Class[] {( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") ))});
            $method_getWebUserArray_20 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getWebUserArray", new Class[] {});
            $method_getWeuCat_21 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("getWeuCat", new Class[] {
                    Long.TYPE,
                    ( class$java$lang$String != null
                    ? class$java$lang$String
                    : ( class$java$lang$String = classForName("java.lang.String") ))});
            // The only three-parameter lookup: EccmdSession, Object and the primitive boolean, in
            // declaration order.
            $method_insert_22 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("insert", new Class[] {
                    ( class$torvilix$ecbatch$eis$rmi$eccmd$EccmdSession != null
                    ? class$torvilix$ecbatch$eis$rmi$eccmd$EccmdSession
                    : ( class$torvilix$ecbatch$eis$rmi$eccmd$EccmdSession = classForName("torvilix.ecbatch.eis.rmi.eccmd.EccmdSession") )),
                            ( class$java$lang$Object != null
                            ? class$java$lang$Object
                            : ( class$java$lang$Object = classForName("java.lang.Object") )),
                            Boolean.TYPE});
            $method_remove_23 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("remove", new Class[] {
                    ( class$torvilix$ecbatch$eis$rmi$eccmd$EccmdSession != null
                    ? class$torvilix$ecbatch$eis$rmi$eccmd$EccmdSession
                    : ( class$torvilix$ecbatch$eis$rmi$eccmd$EccmdSession = classForName("torvilix.ecbatch.eis.rmi.eccmd.EccmdSession") )),
                            ( class$java$lang$Object != null
                            ? class$java$lang$Object
                            : ( class$java$lang$Object = classForName("java.lang.Object") ))});
            // remove and update share the same (EccmdSession, Object) parameter list, so only the
            // method name separates these two lookups.
            $method_update_24 = ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface != null
                    ? class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface
                    : ( class$torvilix$ecbatch$eis$rmi$client$DataBaseInterface = classForName("torvilix.ecbatch.eis.rmi.client.DataBaseInterface") ))
                    .getMethod("update", new Class[] {
                    ( class$torvilix$ecbatch$eis$rmi$eccmd$EccmdSession != null
                    ? class$torvilix$ecbatch$eis$rmi$eccmd$EccmdSession
                    : ( class$torvilix$ecbatch$eis$rmi$eccmd$EccmdSession = classForName("torvilix.ecbatch.eis.rmi.eccmd.EccmdSession") )),
                            ( class$java$lang$Object != null
                            ? class$java$lang$Object
                            : ( class$java$lang$Object = classForName("java.lang.Object") ))});
        } catch (NoSuchMethodException e) {
            // Reached when either the invoke probe or any interface lookup fails; every method
            // then takes the stream path using interfaceHash and the operations index, and handles
            // assigned before the failure remain in their fields but are not read.
            useNewInvoke = false;
        }
    }

    /**
     * Forwards executeRequest(Map, String) as operation 0; it declares IOException and
     * SQLException rather than RemoteException, and because RemoteException extends IOException,
     * transport failures still reach the caller through the IOException rethrow below.
     */
    @SuppressWarnings("boxing")
    public java.util.Vector executeRequest(java.util.Map $param_Map_1, java.lang.String $param_String_2)
            throws java.io.IOException, java.sql.SQLException {
        try {
            // useNewInvoke does not change after class initialization, so every call on every stub
            // of this class takes the same branch.
            if (useNewInvoke) {
                // Reflective path: the Method and the hash literal identify the target, and the
                // hash has to agree with the one the remote side derives for this signature;
                // arguments travel in an Object array in declared order.
                Object $result = ref.invoke(this, $method_executeRequest_0,
                        new Object[] {$param_Map_1, $param_String_2},
                        -588499784049217346L);
                // The cast is checked only at run time; a reply of another type throws
                // ClassCastException, which the RuntimeException catch lets through unwrapped.
                return ((java.util.Vector)$result);
            }
            else {
                // Stream path: index 0 selects the first operations entry and interfaceHash lets
                // the remote side check that both ends list the same operations, so the index must
                // stay aligned with the array.
                RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    // Arguments are written in declared order, Map then String, the order in which
                    // the remote side reads them back; swapping the writes would hand each value
                    // to the wrong parameter.
                    out.writeObject($param_Map_1);
                    out.writeObject($param_String_2);
                } catch (java.io.IOException e) {
                    // Write failures become MarshalException, a RemoteException and therefore an
                    // IOException, which the outer IOException catch rethrows unchanged.
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                // Sends the call and waits for the reply; an exception thrown by the remote method
                // is rethrown from here, so the result is read only after a normal return.
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    // The return value is one serialized object; a reply whose class cannot be
                    // loaded on this side raises ClassNotFoundException and is reported, like a
                    // stream failure, as UnmarshalException.
                    return (java.util.Vector) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    // In finally so that done releases the call both after a successful read and
                    // after either unmarshalling exception.
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            // Caught first so unchecked exceptions, ClassCastException included, are not swallowed
            // by the Exception catch at the end and reported as unexpected.
            throw e;
        } catch (java.io.IOException e) {
            throw e;
        } catch (java.sql.SQLException e) {
            // SQLException is declared by executeRequest and passes through as the server raised
            // it.
            throw e;
        } catch (Exception e) {
            // Any remaining checked exception is outside the throws clause and is wrapped in
            // UnexpectedException, itself a RemoteException and so an IOException, which keeps
            // this method's declared exceptions intact.
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 1, whose long parameter travels differently per path: with an id of 7, the
     * reflective call sends a Long of 7 inside the Object array, while the stream path writes the
     * raw value as eight bytes through writeLong.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.CatUrl getCatUrl(long $param_long_1, java.lang.String $param_String_2)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                // new Long boxes the primitive because an Object array cannot hold a long; the
                // remote side unboxes it for the Long.TYPE parameter found for this method.
                Object $result = ref.invoke(this, $method_getCatUrl_1,
                        new Object[] {
                                new Long($param_long_1),
                                $param_String_2},
                        -7957947005824892250L);
                return ((torvilix.common.database.CatUrl)$result);
            }
            else {
                RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    // The long goes first because it is the first parameter, and as a primitive it
                    // is written with writeLong rather than as an object.
                    out.writeLong($param_long_1);
                    out.writeObject($param_String_2);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.CatUrl) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            // MarshalException and UnmarshalException raised above are RemoteExceptions and leave
            // through this catch unchanged, as do transport failures from invoke.
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            // DataBaseException is declared by getCatUrl and reaches the caller unwrapped.
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 2: one String argument written as an object and a Collection read back; a null
     * String needs no special case, since writeObject and the Object array both carry null as
     * null.
     */
    @SuppressWarnings("boxing")
    public java.util.Collection getCategoriesPerResourceId(java.lang.String $param_String_1)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getCategoriesPerResourceId_2,
                        new Object[] {$param_String_1},
                        6752074394243099596L);
                return ((java.util.Collection)$result);
            }
            else {
                // Index 2 matches this method's third place in operations; inserting an operation
                // before it would require shifting this number too.
                RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_String_1);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    // The Collection comes back as whatever concrete class the server serialized;
                    // the caller sees it only through the Collection interface.
                    return (java.util.Collection) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 3, built like operation 2 with only its Method handle, hash literal and index
     * changed; a new method of the same shape needs all three of those values to change together.
     */
    @SuppressWarnings("boxing")
    public java.util.Collection getCategoriesPerUserId(java.lang.String $param_String_1)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getCategoriesPerUserId_3,
                        new Object[] {$param_String_1},
                        5848470361675230722L);
                return ((java.util.Collection)$result);
            }
            else {
                // Index 3, the fourth entry of operations.
                RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_String_1);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (java.util.Collection) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 4 with a single long: for an id of 42 the reflective path sends an Object array
     * holding a Long of 42, while the stream path calls writeLong(42) and writes nothing else.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.Category getCategory(long $param_long_1)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getCategory_4,
                        new Object[] {new Long($param_long_1)},
                        284180563999900672L);
                return ((torvilix.common.database.Category)$result);
            }
            else {
                RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    // The only write for this call, since getCategory has no object argument.
                    out.writeLong($param_long_1);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.Category) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 5, taking no arguments and declaring only RemoteException, so there is no
     * DataBaseException catch and any other checked exception ends up wrapped in
     * UnexpectedException.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.Category[] getCategoryArray()
            throws java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                // null stands for the empty argument list on the reflective path.
                Object $result = ref.invoke(this, $method_getCategoryArray_5,
                        null,
                        3566251331089707212L);
                return ((torvilix.common.database.Category[])$result);
            }
            else {
                // With no arguments there is nothing to marshal, so the call goes from newCall
                // straight to invoke without opening the output stream.
                RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    // The whole array arrives as one serialized object; an empty array and a null
                    // reply both pass the cast unchanged.
                    return (torvilix.common.database.Category[]) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 6: a String sent, an ECUser read back, and DataBaseException passed through as
     * declared.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.ECUser getECUser(java.lang.String $param_String_1)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getECUser_6,
                        new Object[] {$param_String_1},
                        9215630242000230595L);
                return ((torvilix.common.database.ECUser)$result);
            }
            else {
                // Index 6 in operations.
                RemoteCall call = ref.newCall(this, operations, 6, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_String_1);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.ECUser) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 7, another parameterless array fetch whose throws clause holds only
     * RemoteException.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.ECUser[] getECUserArray()
            throws java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getECUserArray_7,
                        null,
                        -2563247234357369160L);
                return ((torvilix.common.database.ECUser[])$result);
            }
            else {
                // Index 7; the reply is read straight after invoke because there are no arguments
                // to write.
                RemoteCall call = ref.newCall(this, operations, 7, interfaceHash);
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.ECUser[]) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 8, the two-argument getECuserEvents; it shares its name with operation 9, so only
     * its Method handle, hash and index identify it.
     */
    @SuppressWarnings("boxing")
    public java.util.Collection getECuserEvents(java.lang.String $param_String_1, java.util.Date $param_Date_2)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getECuserEvents_8,
                        new Object[] {$param_String_1, $param_Date_2},
                        1593224625869696149L);
                return ((java.util.Collection)$result);
            }
            else {
                RemoteCall call = ref.newCall(this, operations, 8, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    // String before Date, matching the declared order of this overload.
                    out.writeObject($param_String_1);
                    out.writeObject($param_Date_2);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (java.util.Collection) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 9, the Date-only getECuserEvents, kept apart from operation 8 by its own handle,
     * hash literal and index rather than by its name.
     */
    @SuppressWarnings("boxing")
    public java.util.Collection getECuserEvents(java.util.Date $param_Date_1)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getECuserEvents_9,
                        new Object[] {$param_Date_1},
                        2853879042960150658L);
                return ((java.util.Collection)$result);
            }
            else {
                RemoteCall call = ref.newCall(this, operations, 9, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    // The single Date argument is written as an object, so a null Date is carried
                    // as null.
                    out.writeObject($param_Date_1);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (java.util.Collection) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 10: one String out, one Job back, DataBaseException passed through.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.Job getJob(java.lang.String $param_String_1)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getJob_10,
                        new Object[] {$param_String_1},
                        -4647417817827567027L);
                return ((torvilix.common.database.Job)$result);
            }
            else {
                // Index 10 in operations.
                RemoteCall call = ref.newCall(this, operations, 10, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_String_1);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.Job) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 11: it takes no arguments, yet unlike the other array fetches it declares
     * DataBaseException, so that catch is present here.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.JobQueue[] getJobQueues()
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getJobQueues_11,
                        null,
                        5277950655500806117L);
                return ((torvilix.common.database.JobQueue[])$result);
            }
            else {
                // Index 11; no arguments, so no output stream is used.
                RemoteCall call = ref.newCall(this, operations, 11, interfaceHash);
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.JobQueue[]) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 12: a String argument and a Collection result.
     */
    @SuppressWarnings("boxing")
    public java.util.Collection getJobsPerReception(java.lang.String $param_String_1)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getJobsPerReception_12,
                        new Object[] {$param_String_1},
                        -1298231703181537075L);
                return ((java.util.Collection)$result);
            }
            else {
                // Index 12 in operations.
                RemoteCall call = ref.newCall(this, operations, 12, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_String_1);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (java.util.Collection) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 13: a String argument and a Reception result.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.Reception getReception(java.lang.String $param_String_1)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getReception_13,
                        new Object[] {$param_String_1},
                        -954201599074992700L);
                return ((torvilix.common.database.Reception)$result);
            }
            else {
                // Index 13 in operations.
                RemoteCall call = ref.newCall(this, operations, 13, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_String_1);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.Reception) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 14: no arguments, a Collection back, and DataBaseException declared and rethrown.
     */
    @SuppressWarnings("boxing")
    public java.util.Collection getReceptionExts()
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getReceptionExts_14,
                        null,
                        -172227051591835018L);
                return ((java.util.Collection)$result);
            }
            else {
                // Index 14; invoke follows newCall directly.
                RemoteCall call = ref.newCall(this, operations, 14, interfaceHash);
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (java.util.Collection) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 15, returning a Hashtable and declaring only RemoteException, so no
     * DataBaseException catch is needed.
     */
    @SuppressWarnings("boxing")
    public java.util.Hashtable getSqlParameters()
            throws java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getSqlParameters_15,
                        null,
                        729793409171497915L);
                return ((java.util.Hashtable)$result);
            }
            else {
                RemoteCall call = ref.newCall(this, operations, 15, interfaceHash);
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    // The cast names the concrete Hashtable class from the signature, so a reply
                    // of any other map type throws ClassCastException, which passes through as a
                    // RuntimeException.
                    return (java.util.Hashtable) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 16: a String argument and a Url result.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.Url getUrl(java.lang.String $param_String_1)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getUrl_16,
                        new Object[] {$param_String_1},
                        224488357430075663L);
                return ((torvilix.common.database.Url)$result);
            }
            else {
                // Index 16 in operations.
                RemoteCall call = ref.newCall(this, operations, 16, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_String_1);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.Url) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 17: no arguments, a Url array back, only RemoteException declared.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.Url[] getUrlArray()
            throws java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getUrlArray_17,
                        null,
                        -1694450106378528544L);
                return ((torvilix.common.database.Url[])$result);
            }
            else {
                // Index 17; nothing is written before invoke.
                RemoteCall call = ref.newCall(this, operations, 17, interfaceHash);
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.Url[]) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 18; the category id here is a String written as an object, unlike the primitive
     * long id taken by getCategory.
     */
    @SuppressWarnings("boxing")
    public java.util.Collection getUrlsPerCategoryId(java.lang.String $param_String_1)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getUrlsPerCategoryId_18,
                        new Object[] {$param_String_1},
                        -2546641119734221314L);
                return ((java.util.Collection)$result);
            }
            else {
                // Index 18 in operations.
                RemoteCall call = ref.newCall(this, operations, 18, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_String_1);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (java.util.Collection) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 19: a String argument and a WebUser result.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.WebUser getWebUser(java.lang.String $param_String_1)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getWebUser_19,
                        new Object[] {$param_String_1},
                        2481412974520312867L);
                return ((torvilix.common.database.WebUser)$result);
            }
            else {
                // Index 19 in operations.
                RemoteCall call = ref.newCall(this, operations, 19, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_String_1);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.WebUser) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 20: no arguments, a WebUser array back, only RemoteException declared.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.WebUser[] getWebUserArray()
            throws java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getWebUserArray_20,
                        null,
                        1592512262214412143L);
                return ((torvilix.common.database.WebUser[])$result);
            }
            else {
                // Index 20; invoke runs without any argument writes.
                RemoteCall call = ref.newCall(this, operations, 20, interfaceHash);
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.WebUser[]) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 21, with the same (long, String) shape as getCatUrl: the long is boxed on the
     * reflective path and written with writeLong ahead of the String on the stream path.
     */
    @SuppressWarnings("boxing")
    public torvilix.common.database.WeuCat getWeuCat(long $param_long_1, java.lang.String $param_String_2)
            throws torvilix.common.database.DataBaseException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                Object $result = ref.invoke(this, $method_getWeuCat_21,
                        new Object[] {
                                new Long($param_long_1),
                                $param_String_2},
                        -1187444285349434331L);
                return ((torvilix.common.database.WeuCat)$result);
            }
            else {
                RemoteCall call = ref.newCall(this, operations, 21, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    // writeLong first, then the String, in parameter order.
                    out.writeLong($param_long_1);
                    out.writeObject($param_String_2);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                try {
                    ObjectInput in = call.getInputStream();
                    return (torvilix.common.database.WeuCat) in.readObject();
                } catch (java.io.IOException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } catch (ClassNotFoundException e) {
                    throw new java.rmi.UnmarshalException(
                            "error unmarshalling return", e);
                } finally {
                    ref.done(call);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 22 and the first of three void methods: nothing is read back, and besides
     * DataBaseException it declares EccmdException, both passed through unwrapped.
     */
    @SuppressWarnings("boxing")
    public void insert(torvilix.ecbatch.eis.rmi.eccmd.EccmdSession $param_EccmdSession_1, java.lang.Object $param_Object_2, boolean $param_boolean_3)
            throws torvilix.common.database.DataBaseException, torvilix.ecbatch.eis.rmi.client.EccmdException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                // The flag is boxed to the shared Boolean.TRUE or Boolean.FALSE constants, and the
                // result of invoke is discarded because insert returns nothing.
                ref.invoke(this, $method_insert_22,
                        new Object[] {
                                $param_EccmdSession_1,
                                $param_Object_2,
                                ( $param_boolean_3
                                ? Boolean.TRUE
                                : Boolean.FALSE )},
                        -4043922428681180949L);
            }
            else {
                RemoteCall call = ref.newCall(this, operations, 22, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_EccmdSession_1);
                    out.writeObject($param_Object_2);
                    // writeBoolean writes the flag as a single byte, after the session and the
                    // object, in parameter order.
                    out.writeBoolean($param_boolean_3);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                // No return value is read, so the call is released with done as soon as invoke
                // returns.
                ref.invoke(call);
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (torvilix.ecbatch.eis.rmi.client.EccmdException e) {
            // EccmdException is declared only by insert, remove and update, so only these three
            // methods carry this catch.
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 23: the session and the object are written as objects, with no flag and no reply
     * to read.
     */
    @SuppressWarnings("boxing")
    public void remove(torvilix.ecbatch.eis.rmi.eccmd.EccmdSession $param_EccmdSession_1, java.lang.Object $param_Object_2)
            throws torvilix.common.database.DataBaseException, torvilix.ecbatch.eis.rmi.client.EccmdException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method_remove_23,
                        new Object[] {
                                $param_EccmdSession_1,
                                $param_Object_2},
                        3437698246612832126L);
            }
            else {
                // Index 23 in operations.
                RemoteCall call = ref.newCall(this, operations, 23, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_EccmdSession_1);
                    out.writeObject($param_Object_2);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (torvilix.ecbatch.eis.rmi.client.EccmdException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Operation 24, the same shape as remove apart from its Method handle, hash literal and index.
     */
    @SuppressWarnings("boxing")
    public void update(torvilix.ecbatch.eis.rmi.eccmd.EccmdSession $param_EccmdSession_1, java.lang.Object $param_Object_2)
            throws torvilix.common.database.DataBaseException, torvilix.ecbatch.eis.rmi.client.EccmdException, java.rmi.RemoteException {
        try {
            if (useNewInvoke) {
                ref.invoke(this, $method_update_24,
                        new Object[] {
                                $param_EccmdSession_1,
                                $param_Object_2},
                        -7373831250740446999L);
            }
            else {
                // Index 24, the last entry of operations.
                RemoteCall call = ref.newCall(this, operations, 24, interfaceHash);
                try {
                    ObjectOutput out = call.getOutputStream();
                    out.writeObject($param_EccmdSession_1);
                    out.writeObject($param_Object_2);
                } catch (java.io.IOException e) {
                    throw new java.rmi.MarshalException("error marshalling arguments", e);
                }
                ref.invoke(call);
                ref.done(call);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (java.rmi.RemoteException e) {
            throw e;
        } catch (torvilix.common.database.DataBaseException e) {
            throw e;
        } catch (torvilix.ecbatch.eis.rmi.client.EccmdException e) {
            throw e;
        } catch (Exception e) {
            throw new java.rmi.UnexpectedException("undeclared checked exception", e);
        }
    }

    /**
     * Sent with every stream-path call so the remote side can check that this stub and its
     * dispatcher agree on the whole set of operations; the reflective path does not use it and
     * sends a hash per method instead.
     */
    private static final long interfaceHash = -4296444928893486143L;

    /**
     * Signatures of all twenty-five remote methods in the order the stream path indexes them, from
     * executeRequest at 0 to update at 24, with array returns written as a trailing [] as in
     * getCategoryArray()[]. Adding, removing or reordering entries shifts every later index, which
     * each method's newCall index must follow. It is assigned after the static block, which never
     * reads it; only the methods do.
     */
    private static final Operation[] operations = {
            new Operation("java.util.Vector executeRequest(java.util.Map, java.lang.String)"),
            new Operation("torvilix.common.database.CatUrl getCatUrl(long, java.lang.String)"),
            new Operation("java.util.Collection getCategoriesPerResourceId(java.lang.String)"),
            new Operation("java.util.Collection getCategoriesPerUserId(java.lang.String)"),
            new Operation("torvilix.common.database.Category getCategory(long)"),
            new Operation("torvilix.common.database.Category getCategoryArray()[]"),
            new Operation("torvilix.common.database.ECUser getECUser(java.lang.String)"),
            new Operation("torvilix.common.database.ECUser getECUserArray()[]"),
            new Operation("java.util.Collection getECuserEvents(java.lang.String, java.util.Date)"),
            new Operation("java.util.Collection getECuserEvents(java.util.Date)"),
            new Operation("torvilix.common.database.Job getJob(java.lang.String)"),
            new Operation("torvilix.common.database.JobQueue getJobQueues()[]"),
            new Operation("java.util.Collection getJobsPerReception(java.lang.String)"),
            new Operation("torvilix.common.database.Reception getReception(java.lang.String)"),
            new Operation("java.util.Collection getReceptionExts()"),
            new Operation("java.util.Hashtable getSqlParameters()"),
            new Operation("torvilix.common.database.Url getUrl(java.lang.String)"),
            new Operation("torvilix.common.database.Url getUrlArray()[]"),
            new Operation("java.util.Collection getUrlsPerCategoryId(java.lang.String)"),
            new Operation("torvilix.common.database.WebUser getWebUser(java.lang.String)"),
            new Operation("torvilix.common.database.WebUser getWebUserArray()[]"),
            new Operation("torvilix.common.database.WeuCat getWeuCat(long, java.lang.String)"),
            new Operation("void insert(torvilix.ecbatch.eis.rmi.eccmd.EccmdSession, java.lang.Object, boolean)"),
            new Operation("void remove(torvilix.ecbatch.eis.rmi.eccmd.EccmdSession, java.lang.Object)"),
            new Operation("void update(torvilix.ecbatch.eis.rmi.eccmd.EccmdSession, java.lang.Object)"),
            };

    /**
     * Leaves the RemoteRef unset, so ref has to be supplied, as happens when the stub's serialized
     * form is read back, before any remote method is called.
     */
    public DataBaseImpl_Stub() {
        super();
    }

    /**
     * Every remote method of this instance goes through the RemoteRef given here.
     */
    public DataBaseImpl_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * Loads classes for the static initializer and turns ClassNotFoundException into
     * NoClassDefFoundError, an Error that the initializer's NoSuchMethodException catch does not
     * intercept, so a missing class stops the stub class from loading instead of selecting the
     * stream path.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
