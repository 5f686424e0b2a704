package com.meituan.android.common.weaver.dev.tracer;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the events to a file in Chrome's trace-event array form: "[" first, then one event a
 * line, each followed by a comma. The closing bracket is left out, as Chrome allows.
 */
public class FileTracer extends EventTracer {
    private Writer writer;

    public FileTracer(Context context, String path) {
        try {
            writer = new OutputStreamWriter(new FileOutputStream(path, false), StandardCharsets.UTF_8);
            writer.write("[\n");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void addEvent(TraceEvent event) {
        if (writer == null) return;
        try {
            writer.write(event.toJSON().toString());
            writer.write(",\n");
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
