/*
 * Checked exception that carries a message and a class name string.
 */
package com.dalneno.http.error;

public class ApiException extends Exception{

    private String className="";

    public ApiException(String message, String className)
    {
        super(message);
        this.className = className;
    }
}
