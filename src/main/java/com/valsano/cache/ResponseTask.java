package com.valsano.cache;

import android.util.JsonWriter;

import java.io.IOException;

/**
 * One piece of a client's reply stream. execute() writes it to the client's writer; the writer is
 * locked meanwhile, so replies from the two threads never interleave.
 */
public abstract class ResponseTask {
    private final JsonWriter writer;

    ResponseTask(JsonWriter writer) {
        this.writer = writer;
    }

    public void execute() throws IOException {
        synchronized (writer) {
            writeTo(writer);
        }
    }

    public abstract void writeTo(JsonWriter writer) throws IOException;
}
