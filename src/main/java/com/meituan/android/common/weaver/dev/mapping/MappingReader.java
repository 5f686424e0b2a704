/*
 * Parses a mapping text line by line and pushes each entry to a MappingVisitor. A line that is not
 * indented opens a class. Indented lines after it are its fields or methods, and they are visited
 * only if visitClass returned true for that class. Lines starting with '#' and lines without " ->
 * " are skipped, so blank lines never reach the parsing steps.
 */
package com.meituan.android.common.weaver.dev.mapping;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a ProGuard/R8 mapping text:
 * <pre>
 * a.b.C -> x.y:
 *     int count -> a
 *     12:14:void name(java.lang.String,int):7:9 -> b
 * </pre>
 */
public class MappingReader {
    private final Reader reader;

    public MappingReader(Reader reader) {
        this.reader = reader;
    }

    public void accept(MappingVisitor visitor) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String className = null;
        String newClassName = null;
        boolean visitMembers = false;
        String line;
        // The reader is not closed here; the caller that supplied it owns it.
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            int arrow = trimmed.indexOf(" -> ");
            if (trimmed.startsWith("#") || arrow < 0) continue;
            String from = trimmed.substring(0, arrow).trim();
            String to = trimmed.substring(arrow + 4).trim();
            // Indentation is tested on the raw line, since trimmed has lost it.
            if (!Character.isWhitespace(line.charAt(0))) {
                className = from;
                // The trailing colon of a class line is dropped: "a.b.C -> x.y:" gives
                // newClassName "x.y".
                newClassName = to.endsWith(":") ? to.substring(0, to.length() - 1) : to;
                visitMembers = visitor.visitClass(className, newClassName);
            } else if (visitMembers) {
                int open = from.indexOf('(');
                // A member line with no '(' is a field: "int count -> a" gives type "int", name
                // "count" and new name "a".
                if (open < 0) {
                    int space = from.indexOf(' ');
                    visitor.visitField(className, from.substring(0, space), from.substring(space + 1), newClassName, to);
                } else {
                    String head = from.substring(0, open);
                    int space = head.lastIndexOf(' ');
                    String lines = head.substring(0, space);
                    int colon = lines.indexOf(':');
                    // For "12:14:void name(java.lang.String,int):7:9 -> b", head is "12:14:void
                    // name" and lines is "12:14:void", so lineFrom is 12 and the descriptor is
                    // "java.lang.String,int". Without a line prefix, lineFrom is 0.
                    int lineFrom = colon < 0 ? 0 : Integer.parseInt(lines.substring(0, colon));
                    String descriptor = from.substring(open + 1, from.indexOf(')', open));
                    // Only the first line number, the names and the descriptor are parsed. The
                    // other arguments go as null or 0, and the text after ')' is not read.
                    visitor.visitMethod(null, 0, lineFrom, className, head.substring(space + 1), descriptor, newClassName, 0, 0, to);
                }
            }
        }
    }
}
