/*
 * A class source for one .class entry in an open ZipFile, located from the dotted class name at
 * construction; size and stream come from that entry. It gives no manifest, signers or
 * certificates. getCodeSourceURL falls back to the zip file's own URL when no base is given.
 */
package bxm.instance.loader.resource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipClassSource extends ClassSource {
	
	private Logger logger = LoggerFactory.getLogger( ZipClassSource.class );

    private java.util.zip.ZipFile zf;

    private java.util.zip.ZipEntry ze;

    private long lastMod;

    public ZipClassSource(URL base, java.util.zip.ZipFile zf, String name) {
        super(name);
        this.zf = zf;
        // For example, the name com.x.Foo looks up the entry com/x/Foo.class.
        this.ze = zf.getEntry(name.replace('.', '/') + ".class");
        // Ensure that slashes are used to separate directories (required for URL).
        String rsName = zf.getName().replace(File.separatorChar, '/');
        // Gives a zip: URL such as zip:file:/lib/a.zip!/com/x/Foo.class, which toString shows.
        rsName = rsName + "!" + "/" + ze.getName();
        try {
            this.base = base;
            this.url = new URL("zip:file:"+rsName);
        } catch (MalformedURLException e) {
            logger.warn("Invalid ZipClassSource requested. [{} / {}]", base, name);
        }
    }

    @Override
	public Manifest getManifest() throws IOException {
        return null;
    }

    @Override
	public CodeSigner[] getCodeSigners() {
        return null;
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
        return null;
    }

    @Override
	public int getContentLength() throws IOException {
        // -1 when the zip doesn't record the entry's size.
        return (int)ze.getSize();
    }

    public java.util.zip.ZipFile getFile() {
        return zf;
    }

    public ZipEntry getEntry() {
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
            // Closes the whole ZipFile, so any other source sharing it can no longer read from it;
            // the IOException is ignored.
            zf.close();
        } catch (IOException e) { /* ignore */ }
    }

    @Override
	public String toString() {
        if (url != null) return url.toString();
        return "Unknown ZipClassSource";
    }

}
