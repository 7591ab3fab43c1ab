/*
 * Immutable outcome of unpacking a module: ModuleProcessor gives success true with a null message
 * and throwable, or false with the IOException's message and the exception itself.
 */
package com.cyretra.essenzaapp.results;

public class ModuleResult {

    private final boolean success;
    private final String message;
    private final Throwable throwable;

    public ModuleResult(boolean success, String message, Throwable throwable) {
        this.success = success;
        this.message = message;
        this.throwable = throwable;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
