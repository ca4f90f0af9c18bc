/*
 * A class source for a single file on disk; content, size and modification time are read from the
 * file each time they are asked for. The constructor derives a file: URL, which toString shows.
 * getCodeSourceURL prefers the given base and otherwise falls back to the file's own URL.
 */
package bxm.instance.loader.resource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileClassSource extends ClassSource {
	
	private Logger logger = LoggerFactory.getLogger( FileClassSource.class );
	
    private File file;

    public FileClassSource(URL base, File file, String name) {
        super(name);
        this.file = file;
        this.base = base;
        // For a missing file only a warning is logged and the URL below isn't built.
        if ( ! this.file.exists()){
        	logger.warn( "requested FileClassSource [{}] is not exist.", file );
            return;
        }
        // Backslashes become slashes, e.g. C:\app\A.class gives the path C:/app/A.class.
        try {
            // Ensure that slashes are used to separate directories (required for proper URL).
            this.url = new URL("file", "", file.getAbsolutePath().replace(File.separatorChar, '/'));
        } catch (MalformedURLException e) {
            logger.warn("Invliad FileClassSource requested. [{} / {}]", file, name);
        }
    }

    @Override
	public Manifest getManifest() throws IOException {
        return null;
    }

    @Override
	public URL getCodeSourceURL() {
        if (base != null) return base;
        if (file != null) {
        	try {
        		return file.toURI().toURL();
        	} catch (MalformedURLException e) {
                return null;
        	}
        }
        return null;
    }
    @Override
	public CodeSigner[] getCodeSigners() {
        return null;
    }

    @Override
	public Certificate[] getCertificates() {
        return null;
    }

    @Override
	public int getContentLength() throws IOException {
        // The long length is cast to int, so sizes above Integer.MAX_VALUE wrap around; a missing
        // file gives 0.
        return (int)file.length();
    }

    public File getFile() {
        return file;
    }

    @Override
	public InputStream getInputStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
	public long lastModified() {
        // 0 when the file doesn't exist or can't be read.
        return file.lastModified();
    }

    @Override
	public void close() {
    }

    @Override
	public String toString() {
        if (url != null) return url.toString();
        return "Unknown FileClassSource";
    }

}
