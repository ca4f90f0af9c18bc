/*
 * Serializable request describing one application to prepare for deployment: the constructor fixes
 * its name and resource URL, and the other fields are filled later. The fields are
 * package-private, so code in bxm.instance can set conf, applicationSource, loaderTarget and
 * loaderElements directly, and only appRoot has a setter here. equals, hashCode and toString all
 * use the same six fields, and resourceUrl is not among them.
 */
package bxm.instance;

import bxm.common.instance.config.BxmApplication;
import bxm.instance.loader.classloader.context.ClassLoaderElementsForCreation;

import java.io.File;
import java.io.Serializable;
import java.net.URL;

public class PreDeployApplicationRequest implements Serializable {
    
    private static final long serialVersionUID = 8267770534116640377L;
    
    String applicationName;
    
    URL resourceUrl;
    
    File appRoot;
    
    BxmApplication conf;
    
    URL applicationSource;
    
    File loaderTarget;
    
    /**
     * Marked transient, so Java serialization skips it and a deserialized copy holds null here,
     * which then counts as null in equals and hashCode.
     */
    transient ClassLoaderElementsForCreation loaderElements;

    /**
     * Only the name and URL are given at construction, and every other field starts null.
     */
    public PreDeployApplicationRequest(String applicationName, URL resourceUrl) {
        this.applicationName = applicationName;
        this.resourceUrl = resourceUrl;
    }

    /**
     * @return the applicationName
     */
    public String getApplicationName() {
        return this.applicationName;
    }

    /**
     * @return the resourceUrl
     */
    public URL getResourceUrl() {
        return this.resourceUrl;
    }

    /**
     * @param appRoot the appRoot to set
     */
    public void setAppRoot(File appRoot) {
        this.appRoot = appRoot;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Uses the usual 31-based combination, with each null field counting as 0. With all six
        // fields null the result is 31 to the sixth power, 887503681.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.appRoot == null) ? 0 : this.appRoot.hashCode());
        result = prime * result + ((this.applicationName == null) ? 0 : this.applicationName.hashCode());
        result = prime * result + ((this.applicationSource == null) ? 0 : this.applicationSource.hashCode());
        result = prime * result + ((this.conf == null) ? 0 : this.conf.hashCode());
        result = prime * result + ((this.loaderElements == null) ? 0 : this.loaderElements.hashCode());
        result = prime * result + ((this.loaderTarget == null) ? 0 : this.loaderTarget.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Two requests with the same six field values are equal even if their resourceUrl differs,
        // which matches hashCode, since it also leaves resourceUrl out.
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing getClass() rather than using instanceof means a subclass instance never equals
        // a plain PreDeployApplicationRequest.
        if (getClass() != obj.getClass()) return false;
        PreDeployApplicationRequest other = (PreDeployApplicationRequest) obj;
        if (this.appRoot == null) {
            if (other.appRoot != null) return false;
        } else if (!this.appRoot.equals(other.appRoot)) return false;
        if (this.applicationName == null) {
            if (other.applicationName != null) return false;
        } else if (!this.applicationName.equals(other.applicationName)) return false;
        if (this.applicationSource == null) {
            if (other.applicationSource != null) return false;
        } else if (!this.applicationSource.equals(other.applicationSource)) return false;
        if (this.conf == null) {
            if (other.conf != null) return false;
        } else if (!this.conf.equals(other.conf)) return false;
        if (this.loaderElements == null) {
            if (other.loaderElements != null) return false;
        } else if (!this.loaderElements.equals(other.loaderElements)) return false;
        if (this.loaderTarget == null) {
            if (other.loaderTarget != null) return false;
        } else if (!this.loaderTarget.equals(other.loaderTarget)) return false;
        return true;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // StringBuffer.append prints each null field as the text null.
        StringBuffer buffer = new StringBuffer();
        buffer.append("[PreDeployApplicationRequest:");
        buffer.append(" applicationName: ");
        buffer.append(this.applicationName);
        buffer.append(" appRoot: ");
        buffer.append(this.appRoot);
        buffer.append(" conf: ");
        buffer.append(this.conf);
        buffer.append(" applicationSource: ");
        buffer.append(this.applicationSource);
        buffer.append(" loaderTarget: ");
        buffer.append(this.loaderTarget);
        buffer.append(" loaderElements: ");
        buffer.append(this.loaderElements);
        buffer.append("]");
        return buffer.toString();
    }
    
}
