package com.rallato.rallato.APIService;

/*
Thrown when something went wrong; carries the error message.
 */
public class ServiceException extends Exception{
    /**
     * Wraps a failure as a checked exception whose only payload is a message string.
     */
    public ServiceException(final String message){
        super(message);
    }
}
