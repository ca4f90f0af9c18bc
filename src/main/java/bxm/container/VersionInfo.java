/*
 * Reads the framework build date and version number once, in a static initializer, from a
 * classpath properties resource, and exposes them through static getters. getFrameworkVersion adds
 * operating system and JVM details to build a printable report. Both fields are set only during
 * class loading, so every later read sees the same values.
 */
package bxm.container;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {

    private static String frameworkBuilt = null;
    private static String frameworkVersionNumber = null;

    static {
        Properties props = new Properties();

        InputStream is = null;
        // Any failure is printed and swallowed, so class loading continues with defaults. This
        // includes a missing resource, where getResourceAsStream returns null and load then throws
        // NullPointerException.
        try {

        	is = VersionInfo.class.getResourceAsStream("/bxm/container/VersionInfo.properties");
            
            props.load(is);

            frameworkBuilt = props.getProperty("built.date");
            frameworkVersionNumber = props.getProperty("version.number");
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (is != null) {
                try {is.close();} catch (IOException ignore) {}
            }
        }

        // A missing key or a failed load leaves the field null, and these defaults ensure the
        // getters never return null.
        if (frameworkBuilt == null) {
            frameworkBuilt = "unknown";
        }

        if (frameworkVersionNumber == null) {
        	frameworkVersionNumber = "2.0.x";
        }
    }

    public static String getFrameworkBuilt() {
        return frameworkBuilt;
    }

    public static String getFrameworkVersionNumber() {
    	return frameworkVersionNumber;
    }

    public static String getFrameworkVersion() {
        StringBuffer sb = new StringBuffer();
        sb.append("\n");
        sb.append("Built date:     " + getFrameworkBuilt()).append("\n");
        sb.append("Verion:         " + getFrameworkVersionNumber()).append("\n");
        sb.append("OS Name:        " + System.getProperty("os.name")).append("\n");
        sb.append("OS Version:     " + System.getProperty("os.version")).append("\n");
        sb.append("Architecture:   " + System.getProperty("os.arch")).append("\n");
        sb.append("JVM Version:    " + System.getProperty("java.runtime.version")).append("\n");
        sb.append("JVM Vendor:     " + System.getProperty("java.vm.vendor")).append("\n");

        return sb.toString();
    }

}
