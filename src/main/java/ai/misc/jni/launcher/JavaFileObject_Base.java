/*
 * Supplies the shared defaults for the in-memory and URL-backed file objects: kind, default
 * access, top-level nesting, text access built on the subclass's openInputStream and
 * openOutputStream, and no deletion. Several methods print a trace line to standard output each
 * time they run.
 */
package ai.misc.jni.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import javax.lang.model.element.Modifier;
import javax.lang.model.element.NestingKind;
import javax.tools.JavaFileObject;

/**
 * Represents a base class for JavaFileObject
 */
public abstract class JavaFileObject_Base implements JavaFileObject {

    /**
     * These defaults, default access and top-level nesting, are what every subclass reports.
     */
    Modifier accessLevel = Modifier.DEFAULT;

    Kind kind;

    NestingKind nestedKind = NestingKind.TOP_LEVEL;

    JavaFileObject_Base(Kind kind) {
        this.kind = kind;
    }

    @Override
    public Modifier getAccessLevel() {
        return accessLevel;
    }

    @Override
    public Kind getKind() {
        return kind;
    }

    @Override
    public NestingKind getNestingKind() {
        return nestedKind;
    }

    @Override
    public boolean delete() {
        return false;
    }

    /**
     * Gets access to file content. Used to compile source code.
     */
    @Override
    public CharSequence getCharContent(boolean ignoreEncodingErrors) throws IOException {
        // Reads the subclass stream in 1024-byte chunks until read returns -1 and decodes with the
        // platform default charset; 2500 bytes arrive as 1024, 1024 and 452, and
        // ignoreEncodingErrors has no effect.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (final InputStream is = openInputStream()) {
            final byte[] b = new byte[1024];
            int rc;
            while ((rc = is.read(b, 0, b.length)) > -1) {
                bos.write(b, 0, rc);
            }
        }
        return bos.toString();
    }

    @Override
    public long getLastModified() {
        System.out.println(this + "::getLastModified()");
        // Always 0, so every object looks equally old.
        return 0;
    }

    @Override
    public Reader openReader(boolean ignoreEncodingErrors) throws IOException {
        System.out.println(this + "::openReader(" + ignoreEncodingErrors + ")");
        // Uses the platform default charset, as openWriter does.
        return new InputStreamReader(openInputStream());
    }

    @Override
    public Writer openWriter() throws IOException {
        System.out.println(this + "::openWriter()");
        return new OutputStreamWriter(openOutputStream());
    }
}
