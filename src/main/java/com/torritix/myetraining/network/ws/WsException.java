package com.torritix.myetraining.network.ws;

import java.io.Serializable;
import java.util.List;

/**
 * Failure of a web service call: the error code and message sent by the server (code 0 when the
 * server could not be reached or gave no usable answer), the HTTP status and the field errors.
 */
public class WsException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * One field error of the server's "errors" list.
     */
    public static class WsError implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private String field;
        private String value;
        private String message;

        public String getField()
        {
            return field;
        }

        public void setField(String field)
        {
            this.field = field;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            this.value = value;
        }

        public String getMessage()
        {
            return message;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }
    }

    private final int errorCode;
    private int statusCode;
    private List<WsError> errors;

    public WsException(int errorCode)
    {
        this(errorCode, null);
    }

    public WsException(int errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * @return An exception with code 0, for a call that gave no usable result.
     */
    public static WsException generic()
    {
        return new WsException(0);
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public List<WsError> getErrors()
    {
        return errors;
    }

    public void setErrors(List<WsError> errors)
    {
        this.errors = errors;
    }
}
