/*
 * A plain code-and-argument pair used by both the uploader and the file manager; the one-argument
 * factory leaves arg null, which clients must allow.
 */
package plus.js.uploader.resp;

/**
 * A numbered message for the client, with an optional argument such as a file name.
 */
public class Message {
    public int code;
    public String arg;

    public Message(int code, String arg) {
        this.code = code;
        this.arg = arg;
    }

    public static Message createMessage(int code) {
        return new Message(code, null);
    }

    public static Message createMessage(int code, String arg) {
        return new Message(code, arg);
    }
}
