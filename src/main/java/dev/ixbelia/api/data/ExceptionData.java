/*
 * Holds an exception chain as plain data that can be turned into JSON and back. Each level keeps a
 * message, its stack trace as strings and an optional nested cause, so the chain is a linked list
 * that ends at a null cause. Unknown JSON properties are ignored, and the no-argument constructor
 * with the setters lets Jackson rebuild an instance.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ExceptionData {
    private String message;
    private List<String> stackTrace;
    private ExceptionData cause;

    /**
     * Turns each frame into its toString form and collects them into a new list. A null array
     * throws NullPointerException from Arrays.stream.
     */
    public ExceptionData(String message, StackTraceElement[]stackTrace, ExceptionData cause){
        this.message = message;
        this.stackTrace = Arrays.stream(stackTrace).map(StackTraceElement::toString).collect(Collectors.toList());
        this.cause = cause;
    }
    public String getMessage() {
        return message;
    }

    public List<String> getStackTrace() {
        return stackTrace;
    }

    public ExceptionData getCause() {
        return cause;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStackTrace(List<String> stackTrace) {
        this.stackTrace = stackTrace;
    }

    public void setCause(ExceptionData cause) {
        this.cause = cause;
    }

    /**
     * Keeps the given list by reference without copying it, so later changes to that list show
     * through getStackTrace.
     */
    public ExceptionData(String message, List<String> stackTrace, ExceptionData cause) {
        this.message = message;
        this.stackTrace = stackTrace;
        this.cause = cause;
    }

    public ExceptionData() {
    }
}
