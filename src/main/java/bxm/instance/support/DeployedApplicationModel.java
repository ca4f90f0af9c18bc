/*
 * Provides constants naming the layout of a deployed application (library, META-INF, classes and
 * bin folders, descriptor and command file paths, archive suffix, class-scan pattern). It also has
 * a static routine that unpacks a jar-format archive into a folder. The shorter extraction
 * overloads pass defaults down to the six-argument form. That form recreates the target folder
 * from scratch, streams each entry to disk through a 4096-byte buffer, and applies the requested
 * read, write and execute flags to each folder and file it creates.
 */
package bxm.instance.support;

import bxm.common.util.ResourceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * このクラスは、アプリケーション展開の処理に使うユーティリティクラスの親クラスです。
 * 
 * 
 */
public abstract class DeployedApplicationModel {

    /**
     * Size in bytes of the copy buffer used for each archive entry.
     */
    public static final int BUFFER_SIZE = 4096;

    public static final String LIB_PATH_SUFFIX = "lib";

    public static final String META_PATH_SUFFIX = "META-INF";

    public static final String CLASSES_PATH_SUFFIX = "classes";

    public static final String BIN_PATH_SUFFIX = "bin";

    public static final String BXM_ARCHIVE_SUFFIX = ".par";

    /**
     * Built with the platform separator, for example META-INF/bxm-application.xml on Unix and
     * META-INF\bxm-application.xml on Windows.
     */
    public static final String APPLICATION_DD_FILE = META_PATH_SUFFIX + File.separator
            + "bxm-application.xml";

    public static final String APPLICATION_DD_FILENAME = "bxm-application.xml";

    public static final String COMMAND_FILE = META_PATH_SUFFIX + File.separator + ".command";

    public static final String COMMAND_FILENAME = ".command";

    public static final String APPLICATION_CONTEXT_DD_FILE = META_PATH_SUFFIX + File.separator
             + "applicationContext.xml";

    public static final String APPLICATION_CONTEXT_CLASSNAME = "bxm.context.SpringLightweightApplicationContext";

    public static final String EXTRACTED_PATH_SUFFIX = "_extracted_";

    public static final String DEFAULT_RESOURCE_PATTERN = "**/*.class";


    /**
     * jar形のパッケージハンドルファイルの解凍先フォルダを指定し、展開する。
     * 
     * @param home
     * @param jarFile
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void extractFromArchive(File home, File jarFile) throws FileNotFoundException,
            IOException {
        // Defaults: readable and executable, not writable, with ownerOnly false in the overload it
        // calls.
        extractFromArchive(home, jarFile, true, false, true);
    }

    /**
     * jar形のパッケージハンドルファイルを解凍先フォルダを指定し、展開する。
     * 
     * @param home
     * @param jarFile
     * @param readable
     * @param writable
     * @param executable
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void extractFromArchive(File home, File jarFile, boolean readable,
            boolean writable, boolean executable) throws FileNotFoundException, IOException {
        extractFromArchive(home, jarFile, readable, writable, executable, false);
    }

    /**
     * jar形のパッケージハンドルファイルを解凍先フォルダを指定し、展開する。
     * 
     * @param home
     *            解凍先のフォルダ
     * @param jarFile
     *            解凍対象のjar形パッケージファイル
     * @param readable
     *            読み込めるかどうか
     * @param writable
     *            書き込めるかどうか
     * @param executable
     *            実行可能かどうか
     * @param ownerOnly
     *            Ownerのみかどうか。
     * @throws FileNotFoundException
     * @throws IOException
     */
    public static void extractFromArchive(File home, File jarFile, boolean readable,
            boolean writable, boolean executable, boolean ownerOnly) throws FileNotFoundException,
            IOException {
        // Any existing folder is deleted first, so files from an earlier extraction do not
        // survive.
        if (home.exists()) {
            ResourceUtils.deleteFile(home);
        }
        home.mkdirs();
        // With ownerOnly false these flags apply to every user rather than only the owner, as
        // File.setReadable and its siblings define.
        home.setReadable(readable, ownerOnly);
        home.setWritable(writable, ownerOnly);
        home.setExecutable(executable, ownerOnly);

        // 解凍先フォルダの外へ書き出すエントリを拒否するための基準パス
        String homePath = home.getCanonicalPath() + File.separator;

        FileInputStream fileIn = null;
        JarInputStream inStream = null;
        FileOutputStream fout = null;
        try {
            fileIn = new FileInputStream(jarFile);
            inStream = new JarInputStream(fileIn);

            JarEntry je = null;

            while ((je = inStream.getNextJarEntry()) != null) {
                File target = new File(home, je.getName());
                // Both paths are canonical and end in a separator, so a sibling folder like
                // /opt/app2 does not pass as being inside /opt/app. An entry such as ../x resolves
                // outside and aborts the extraction with an IOException, leaving entries written
                // before it on disk.
                if (!(target.getCanonicalPath() + File.separator).startsWith(homePath)) {
                    throw new IOException("entry is outside of the target directory: " + je.getName());
                }
                if (je.isDirectory()) {

                    if (!target.exists()) {
                        target.mkdirs();
                        target.setReadable(readable, ownerOnly);
                        target.setWritable(writable, ownerOnly);
                        target.setExecutable(executable, ownerOnly);
                    }

                } else {

                    // Parent folders are created on demand, because an archive may list a file
                    // before its directory entry or without one.
                    if (!target.getParentFile().exists()) {
                        target.getParentFile().mkdirs();
                        target.getParentFile().setReadable(readable, ownerOnly);
                        target.getParentFile().setWritable(writable, ownerOnly);
                        target.getParentFile().setExecutable(executable, ownerOnly);
                    }

                    try {
                        // An existing file at the target path is overwritten.
                        fout = new FileOutputStream(target);

                        int bLen = 0;
                        byte[] record = new byte[BUFFER_SIZE];
                        // On a JarInputStream, read returns -1 at the end of the current entry, so
                        // this loop copies exactly one entry; the bLen > 0 check keeps the -1 end
                        // marker from being passed to write.
                        do {
                            bLen = inStream.read(record);
                            if (bLen > 0) {
                                fout.write(record, 0, bLen);
                            }
                        } while (bLen != -1);

                        fout.flush();

                    } finally {
                        if (fout != null) {
                            try {
                                fout.close();
                            } catch (IOException ioe) {
                                //ignore
                            }
                        }
                        // Cleared so the outer finally block does not close the same stream a
                        // second time.
                        fout = null;
                        // File permissions follow ownerOnly, and are applied even when
                        // copying failed.
                        target.setReadable(readable, ownerOnly);
                        target.setWritable(writable, ownerOnly);
                        target.setExecutable(executable, ownerOnly);
                    }
                }

            }

        } finally {
            // Closing the JarInputStream also closes the FileInputStream beneath it. fileIn is
            // closed directly only when the JarInputStream was never created, for example when its
            // constructor threw.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    //ignore
                }
            } else if (fileIn != null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    //ignore
                }
            }
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException ioe) {
                    //ignore
                }
            }

        }
    }

}
