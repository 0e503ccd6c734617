/*
 * Carries a call's error code and message plus an untyped result object.
 */
package com.quatatro.nayan.webservice;

public class ServiceResponse {
    public String errorCode, errorMessage;
    public Object responseObject;

}
