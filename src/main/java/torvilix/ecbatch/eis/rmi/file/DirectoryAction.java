/*
 * Defines a callback run on one path, given the user, directory, path and file.
 */
package torvilix.ecbatch.eis.rmi.file;

import torvilix.common.database.ECUser;

import java.io.File;

/**
 * To define path actions.
 * 
 */
public interface DirectoryAction {
    /**
     * Implementations may throw any exception.
     */
    void process(ECUser login, String directory, String path, File file) throws Exception;
}
