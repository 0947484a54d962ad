package qgd.util;

/**
 * Checked exception carrying a message, thrown by the simplex engine when a
 * run stops or is paused.
 */
public class ErrorMsg extends Exception {

    /**
     * Callers compare the message text, such as "Pause" or "Unbounded".
     */
    public ErrorMsg(String msg) {
        super(msg);
    }
}
