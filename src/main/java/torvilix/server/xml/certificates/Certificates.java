/*
 * Declares two remote operations. Each takes request parameters as a string-to-string Hashtable
 * and returns an XMLizable result, or throws RemoteException.
 */
package torvilix.server.xml.certificates;

import torvilix.common.xml.XMLizable;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBObject;

/**
 * Remote interface of CertificatesEJB (pages "account/Certificates/Delete" and "Download").
 */
public interface Certificates extends EJBObject {
    public XMLizable srvDelete(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvDownload(Hashtable<String, String> params) throws RemoteException;
}
