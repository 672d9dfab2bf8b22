/*
 * Declares every remote call of a files page bean with one shape: the request parameters arrive as
 * a Hashtable of string names to string values and the answer is an XMLizable, so a caller can
 * dispatch any of them the same way. Hashtable refuses null keys and values, so an absent
 * parameter must be left out of the table rather than mapped to null. Each call may also fail with
 * RemoteException, as any EJBObject method can.
 */
package torvilix.server.ecbatch.xml.files;

import torvilix.common.xml.XMLizable;

import java.rmi.RemoteException;
import java.util.Hashtable;

import javax.ejb.EJBObject;

/**
 * Remote interface of FilesEJB (pages "ecaccess/Files/...").
 */
public interface Files extends EJBObject {
    public XMLizable srvDoDownload(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvDoUpload(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvDownload(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvEcfsList(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvEctmpList(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvFtpGet(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvUpload(Hashtable<String, String> params) throws RemoteException;

    /**
     * The copy calls are named after the same four areas as the list and Cd calls: ecfs, ectmp,
     * Torvilix and scratch.
     */
    public XMLizable srvCopyToEcfs(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvCopyToEctmp(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvCopyToTorvilix(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvCopyToScratch(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvDel(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvEcfsCd(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvEctmpCd(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvTorvilixCd(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvTorvilixList(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvEctransAction(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvEctransDetails(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvEctransSpool(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvScratchCd(Hashtable<String, String> params) throws RemoteException;

    public XMLizable srvScratchList(Hashtable<String, String> params) throws RemoteException;
}
