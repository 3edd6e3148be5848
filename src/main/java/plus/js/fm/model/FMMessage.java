/*
 * Adds no fields to Message; its static factories hide those of Message, so
 * FMMessage.createMessage returns this subtype with a null or given argument.
 */
package plus.js.fm.model;

import plus.js.uploader.resp.Message;

/**
 * A message of the file manager itself, numbered from 10001.
 */
public class FMMessage extends Message {

    public FMMessage(int code, String arg) {
        super(code, arg);
    }

    public static FMMessage createMessage(int code) {
        return new FMMessage(code, null);
    }

    public static FMMessage createMessage(int code, String arg) {
        return new FMMessage(code, arg);
    }
}
