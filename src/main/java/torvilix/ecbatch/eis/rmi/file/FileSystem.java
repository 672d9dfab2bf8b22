package torvilix.ecbatch.eis.rmi.file;

import torvilix.common.technical.ProxySocket;
import torvilix.ecbatch.eis.rmi.client.EccmdException;
import torvilix.ecbatch.eis.rmi.client.FileListElement;

import java.io.IOException;

/**
 * Acccess to the file system.
 * 
 */
public interface FileSystem {
    /**
     * List content of a directory.
     * @param directory the full pathname
     * @param expr a regular expression to matche the file
     * @return the list of elements.
     * @exception EccmdException cannot process the action
     * @exception IOException cannot process the action 
     */
    FileListElement[] list(final String directory, final String expr)
        throws EccmdException, IOException;
    
    /**
     * Create a directory on the file system.
     * @param directory the full pathname
     * @exception EccmdException cannot process the action
     * @exception IOException cannot process the action 
     */
    void mkdir(final String directory) throws EccmdException, IOException;
    
    /**
     * Remove a directory on the file system.
     * @param directory the full pathname
     * @exception EccmdException cannot process the action
     * @exception IOException cannot process the action  
     */
    void rmdir(final String directory) throws EccmdException, IOException;
    
    /**
     * Return the size of the given path.
     * @param path the full pathname
     * @return the size
     * @exception EccmdException cannot process the action
     * @exception IOException cannot process the action  
     */
    long size(final String path) throws EccmdException, IOException;
    
    /**
     * Return the last modification date of the given path.
     * @param path the full pathname
     * @return the last modification date
     * @exception EccmdException cannot process the action
     * @exception IOException cannot process the action
     */
    long lastModified(final String path) throws EccmdException, IOException;
    
    /**
     * Set the permission of the given path.
     * @param mode the permission mode (eg 777)
     * @param path the full pathname
     * @exception EccmdException cannot process the action
     * @exception IOException cannot process the action
     */
    void chmod(final int mode, final String path) throws EccmdException, IOException;
    
    /**
     * Delete the given path.
     * @param path the full pathname
     * @param recurse true to recurse delete
     * @exception IOException cannot process the delete
     * @exception EccmdException cannot process the delete
     */
    void delete(final String path, final boolean recurse) throws IOException, EccmdException;

    /**
     * Copy the given path.
     * @param source the full pathname
     * @param target the full pathname
     * @param move true to move
     * @exception IOException cannot process the copy
     * @exception EccmdException cannot process the copy
     */
    void copy(final String source,
              final String target,
              final boolean move) throws IOException, EccmdException;
    
    /**
     * Return a socket with an input stream for the given path.
     * @param path the full pathname
     * @param offset the file offet to start
     * @return the proxy socket
     * @exception IOException cannot process the action
     * @exception EccmdException cannot process action
     */
    ProxySocket getProxySocketInput(final String path,
                                    final long offset) throws IOException, EccmdException;
    
    /**
     * Return a socket with an output stream for the given path.
     * @param path the full pathname
     * @param offset the file offet to start
     * @param accessRights access rights on file creation (8 bits octal number, ex. 600)
     * @return the proxy socket
     * @exception IOException cannot process the action
     * @exception EccmdException cannot process action 
     */
    ProxySocket getProxySocketOutput(final String path,
                                     final long offset,
                                     final int accessRights) throws IOException, EccmdException;
    
    /** Return true if the connection is valid */
    boolean isValid();
    
    /** Return true to keep the module in the cache.
     * @return true to keep the module in the cache, false to release it 
     */
    boolean keepInTheCache();
    
    /** Release the file system module 
     * @exception IOException cannot release the action
     * @exception EccmdException cannot release the action
     */
    void release() throws IOException, EccmdException;
}
