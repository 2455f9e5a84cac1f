package com.crm.rely.backend.exception;

/**
 * Business failure; the message is an error code such as "system_error".
 */
public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }

    public static ServiceException exception() {
        return exception("system_error");
    }

    public static ServiceException exception(String message) {
        return new ServiceException(message);
    }
}
