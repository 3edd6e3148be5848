/*
 * A checked exception whose text holds only the code; the argument reaches callers only through
 * getFailMessage, and a null message throws NullPointerException.
 */
package plus.js.uploader.lib;

import plus.js.uploader.resp.Message;

/**
 * Carries the message that explains why an operation failed.
 */
public class MessageException extends Exception {
    private final Message failMessage;

    public MessageException(Message failMessage) {
        super("message " + failMessage.code);
        this.failMessage = failMessage;
    }

    public Message getFailMessage() {
        return failMessage;
    }
}
