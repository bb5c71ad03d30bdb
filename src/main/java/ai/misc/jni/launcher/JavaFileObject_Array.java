/*
 * Wraps a class name and an in-memory byte array as a compiler file object of kind CLASS, so bytes
 * written through its output stream can later be read back through its input stream. Writes reach
 * the shared buffer only when that stream is flushed or closed, and equality follows the class
 * name.
 */
package ai.misc.jni.launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.tools.JavaFileObject;

/**
 * Represents a byte[] mapped JavaFile object
 */
public class JavaFileObject_Array extends JavaFileObject_Base {

    String classname;

    byte[] buffer;

    /**
     * Kind is fixed to CLASS, and the array reference is stored as passed.
     */
    JavaFileObject_Array(String classname, byte[] buffer) {
        super(Kind.CLASS);
        this.classname = classname;
        this.buffer = buffer;
    }

    @Override
    public boolean isNameCompatible(String simpleName, Kind kind) {
        // Compares the whole stored name with simpleName and ignores kind.
        return classname.equals(simpleName);
    }

    @Override
    public boolean delete() {
        // Drops the bytes and always reports success.
        buffer = null;
        return true;
    }

    @Override
    public String getName() {
        return classname;
    }

    @Override
    public InputStream openInputStream() {
        return new ByteArrayInputStream(buffer);
    }

    @Override
    public OutputStream openOutputStream() {
        return new ByteArrayOutputStream() {

            @Override
            public void flush() {
                // Each flush replaces the buffer with everything written so far: writing 3 bytes
                // and flushing gives length 3, and writing 2 more and closing gives length 5.
                JavaFileObject_Array.this.buffer = toByteArray();
            }

            @Override
            public void close() {
                flush();
            }
        };
    }

    @Override
    public URI toUri() {
        try {
            return new URI("memory://" + classname);
        } catch (URISyntaxException ex) {
            throw new IllegalStateException("Failed to create fake URI for " + classname);
        }

    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (other instanceof JavaFileObject_Array) {
            JavaFileObject_Array array = (JavaFileObject_Array)other;
            // Equal when the class names match, nulls included; other types fall to the inherited
            // identity check.
            return Objects.equals(classname, array.classname);
        }
        return super.equals(other);
    }

    @Override
    public String toString() {
        return "JavaFileObject_Array(" + classname + ")";
    }
}
