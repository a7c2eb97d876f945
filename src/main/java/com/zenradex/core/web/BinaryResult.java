package com.zenradex.core.web;

/** A raw answer (an image), not read as JSON. */
public class BinaryResult extends ServiceResult {
    private byte[] body;

    public byte[] getBody() {
        return body;
    }

    void setBody(byte[] body) {
        this.body = body;
    }
}
