/*
 * A class source for one .class entry inside an open JarFile. The entry is looked up from the
 * dotted class name at construction, and later reads, sizes, signers and certificates all come
 * from that entry. getCodeSourceURL prefers the given base and otherwise uses the jar file's own
 * URL.
 */
package bxm.instance.loader.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JarClassSource extends ClassSource {
	
	private Logger logger = LoggerFactory.getLogger( JarClassSource.class );
	
    private JarFile zf;
    private JarEntry ze;
    private long lastMod;

    public JarClassSource(URL base, JarFile zf, String name) {
        super(name);
        this.zf = zf;
        // For example, the name com.x.Foo looks up the entry com/x/Foo.class.
        this.ze = zf.getJarEntry(name.replace('.', '/') + ".class");
        // Ensure that slashes are used to separate directories (required for
        // URL).
        String rsName = zf.getName().replace(File.separatorChar, '/');
        // Builds a jar: URL such as jar:file:/lib/a.jar!/com/x/Foo.class, which toString shows.
        rsName = rsName + "!" + "/" + ze.getName();
        try {
            this.base = base;
            this.url = new URL("jar:file:" + rsName);
        } catch (MalformedURLException e) {
            logger.warn("Invalid jarClassSource requested. [{} / {}]", base, name);
        }
    }

    @Override
	public Manifest getManifest() throws IOException {
        return zf.getManifest();
    }

    @Override
	public CodeSigner[] getCodeSigners() {
        // A JarEntry reports signers and certificates only after its stream has been read to the
        // end, so before that these return null.
        return ze.getCodeSigners();
    }

    @Override
	public URL getCodeSourceURL() {
        if (base != null) return base;
        if (zf != null) {
            try {
                File file = new File(zf.getName());
                return file.toURI().toURL();
            } catch (MalformedURLException e) {
                return null;
            }
        }
        return null;
    }

    @Override
	public Certificate[] getCertificates() {
        return ze.getCertificates();
    }

    @Override
	public int getContentLength() throws IOException {
        // -1 when the jar doesn't record the entry's size.
        return (int)ze.getSize();
    }

    public JarFile getFile() {
        return zf;
    }

    public JarEntry getEntry() {
        return ze;
    }

    @Override
	public InputStream getInputStream() throws IOException {
        return zf.getInputStream(ze);
    }

    public void setLastModified(long mod) {
        this.lastMod = mod;
    }

    @Override
	public long lastModified() {
        // 0 until setLastModified is called.
        return lastMod;
    }

    @Override
	public void close() {
        try {
            // Closes the whole JarFile, so other sources built on the same JarFile can't read from
            // it afterwards; the IOException is ignored.
            zf.close();
        } catch (IOException e) { /* ignore */ }
    }

    @Override
	public String toString() {
        if (url != null) return url.toString();
        return "Unknown JarClassSource";
    }
}
