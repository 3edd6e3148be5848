/*
 * Serialized as JSON; the tests expect message empty on success and data empty on failure.
 */
package plus.js.fm.resp;

import plus.js.uploader.resp.Message;

/**
 * The JSON answer of an action: the message on failure, or the data on success.
 */
public class Response {
    public Message message;
    public Object data;

    public Response(Message message, Object data) {
        this.message = message;
        this.data = data;
    }
}
