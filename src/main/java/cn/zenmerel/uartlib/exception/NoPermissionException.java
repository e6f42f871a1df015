/*
 * Checked exception that holds just a message string and wraps no cause.
 */
package cn.zenmerel.uartlib.exception;

public class NoPermissionException extends Exception {
    public NoPermissionException(String message) {
        super(message);
    }
}
