/*
 * Declares the remote calls of a jobs page bean, all of one shape: the page parameters as a
 * Hashtable of strings, an XMLizable answer, and RemoteException for a failed remote call. Since
 * Hashtable refuses null keys and values, a missing parameter has to be left out rather than set
 * to null.
 */
package torvilix.server.ecbatch.xml.jobs;

import torvilix.common.xml.XMLizable;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBObject;

/**
 * Remote interface of JobsEJB (pages "ecaccess/Jobs/...").
 */
public interface Jobs extends EJBObject {
    public XMLizable srvDelete(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvDetails(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvDoSubmit(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvEdit(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvKill(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvList(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvRemove(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvStore(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvSubmit(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvTrack(Hashtable<String, String> params) throws RemoteException;
}
