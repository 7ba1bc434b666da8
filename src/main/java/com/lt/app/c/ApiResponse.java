/*
 * Generic response holder: success flag, message text and a typed payload.
 */
package com.lt.app.c;

public class ApiResponse<T> {
    public boolean isOk;
    public String msg;
    public T data;
}
