/*
 * Exposes a file or resource reachable by URL as a read-only compiler file object with a kind and
 * name chosen by the caller. Content is fetched fresh from the URL on each open, and equality
 * follows the URL.
 */
package ai.misc.jni.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Objects;

import javax.tools.JavaFileObject;

/**
 * Represents a URL backed JavaFile object
 */
public class JavaFileObject_Url extends JavaFileObject_Base {

    URL url;

    URI uri;

    /**
     * Holds the same value that is passed to the base constructor.
     */
    Kind kind;

    String classname;

    JavaFileObject_Url(URL url, Kind kind, String classname) {
        super(kind);
        this.url = url;
        try {
            // Any conversion failure surfaces as IllegalStateException, so a URL that is not valid
            // URI syntax can't be wrapped.
            this.uri = url.toURI();
        } catch (Exception ex) {
            throw new IllegalStateException("URL -> URI error: " + url, ex);
        }
        this.kind = kind;
        this.classname = classname;
    }

    @Override
    public boolean isNameCompatible(String simpleName, Kind kind) {
        // Matches the part after the last dot: 'a.b.Main' yields 'Main'; a name without a dot
        // gives lastIndexOf -1 and is compared whole.
        return classname.substring(classname.lastIndexOf(".") + 1).equals(simpleName);
    }

    @Override
    public boolean delete() {
        return false;
    }

    @Override
    public String getName() {
        return classname;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return url.openStream();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        throw new IOException("Can't write to URI");
    }

    @Override
    public URI toUri() {
        return uri;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (other instanceof JavaFileObject_Url) {
            JavaFileObject_Url ofo = (JavaFileObject_Url)other;
            return Objects.equals(this.url, ofo.url);
        }
        return super.equals(other);
    }

    @Override
    public String toString() {
        return "JavaFileObject_Url(" + url + ")";
    }

}
