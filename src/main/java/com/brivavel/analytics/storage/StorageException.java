/*
 * Unchecked wrapper for storage back-end failures, so callers need not declare it; its
 * constructors simply pass message and cause on.
 */
package com.brivavel.analytics.storage;

/**
 * Unchecked failure of a storage back end.
 */
public class StorageException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public StorageException(String msg) {
        super(msg);
    }

    public StorageException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }

}
