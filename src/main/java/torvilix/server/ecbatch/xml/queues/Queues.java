/*
 * Two remote page calls, each taking the parameter table and answering with an XMLizable.
 */
package torvilix.server.ecbatch.xml.queues;

import torvilix.common.xml.XMLizable;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBObject;

/**
 * Remote interface of QueuesEJB (pages "ecaccess/Queues/...").
 */
public interface Queues extends EJBObject {
    public XMLizable srvDetails(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvList(Hashtable<String, String> params) throws RemoteException;
}
