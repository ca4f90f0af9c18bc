/*
 * Holds a serializable snapshot of one application's state: identity, description, creation and
 * destruction times, lifecycle stage, flags, log level, referenced applications, type, service
 * count and client patterns. It can be filled in one step through the full constructor, or by the
 * no-arg constructor followed by setters. toString renders every field into one bracketed line.
 * Arrays are stored and returned by reference, so the object and its callers share them.
 */
package bxm.instance.management;

import bxm.app.config.ApplicationType;
import bxm.common.logging.ApplicationLogLevel;
import bxm.instance.loader.classloader.ApplicationStage;

import java.io.Serializable;

public class ApplicationInfo implements Serializable {

    /**
     * Fixed value, so serialized instances stay readable while it is unchanged; altering it makes
     * earlier serialized forms fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -5863058056197463212L;
    private String uuid;
    private String applicationName;
    private String description;
    /**
     * Stays -1 when the no-arg constructor is used and no setter is called; the full constructor
     * overwrites it with whatever it is passed.
     */
    private long createdTime = -1;
    private long destroyedTime = -1;
    /**
     * NOTHING is only the no-arg default; the full constructor may store null here.
     */
    private ApplicationStage stage = ApplicationStage.NOTHING;
    private boolean shared;
    private ApplicationLogLevel logLevel;
    /**
     * Has no default, so it is null until set; toString guards against that.
     */
    private String[] referenceApplications;
    private boolean imageLogging;
    private boolean blackboxRecording;
    private boolean lazyInit;
    private ApplicationType applicationType;
    private int serviceCount;
    /**
     * Starts as an empty array on the no-arg path, but the full constructor or the setter can
     * replace it with null, which toString also tolerates.
     */
    private String[] validatingClientPatterns = new String[0];

    public ApplicationInfo() {
    }

    /**
     * Assigns every argument verbatim with no null or range checks, replacing all field defaults,
     * including the -1 times and the NOTHING stage.
     */
    public ApplicationInfo(String uuid, String applicationName,
            String description, long createdTime,
            long destroyedTime, ApplicationStage stage, boolean shared,
            ApplicationLogLevel logLevel, String[] referenceApplications,
            boolean imageLogging, boolean blackboxRecording, boolean lazyInit,
            ApplicationType applicationType, int serviceCount, String[] validatingClientPatterns) {
        this.uuid = uuid;
        this.applicationName = applicationName;
        this.description = description;
        this.createdTime = createdTime;
        this.destroyedTime = destroyedTime;
        this.stage = stage;
        this.shared = shared;
        this.logLevel = logLevel;
        this.referenceApplications = referenceApplications;
        this.imageLogging = imageLogging;
        this.blackboxRecording = blackboxRecording;
        this.lazyInit = lazyInit;
        this.applicationType = applicationType;
        this.serviceCount = serviceCount;
        this.validatingClientPatterns = validatingClientPatterns;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getDestroyedTime() {
        return destroyedTime;
    }

    public void setDestroyedTime(long destroyedTime) {
        this.destroyedTime = destroyedTime;
    }

    public ApplicationStage getStage() {
        return stage;
    }

    public void setStage(ApplicationStage stage) {
        this.stage = stage;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public ApplicationLogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(ApplicationLogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Returns the stored array itself, so a caller that edits its elements changes this object's
     * state.
     */
    public String[] getValidatingClientPatterns() {
        return validatingClientPatterns;
    }

    /**
     * Keeps the caller's array rather than a copy; later edits by the caller show through this
     * object.
     */
    public void setValidatingClientPatterns(String[] validatingClientPatterns) {
        this.validatingClientPatterns = validatingClientPatterns;
    }

    public String[] getReferenceApplications() {
        return referenceApplications;
    }

    public void setReferenceApplications(String[] referenceApplications) {
        this.referenceApplications = referenceApplications;
    }

    public boolean isImageLogging() {
        return imageLogging;
    }

    public void setImageLogging(boolean imageLogging) {
        this.imageLogging = imageLogging;
    }

    public boolean isBlackboxRecording() {
        return blackboxRecording;
    }

    public void setBlackboxRecording(boolean blackboxRecording) {
        this.blackboxRecording = blackboxRecording;
    }

    public boolean isLazyInit() {
        return lazyInit;
    }

    public void setLazyInit(boolean lazyInit) {
        this.lazyInit = lazyInit;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public void setApplicationType(ApplicationType applicationType) {
        this.applicationType = applicationType;
    }

    public int getServiceCount() {
        return serviceCount;
    }

    public void setServiceCount(int serviceCount) {
        this.serviceCount = serviceCount;
    }

    @Override
    public String toString() {
        // Output is one line of label-value pairs in declaration order, wrapped in
        // "[ApplicationInfo:" and "]".
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("[ApplicationInfo:");
        buffer.append(" uuid: ");
        buffer.append(this.uuid);
        buffer.append(" applicationName: ");
        buffer.append(this.applicationName);
        buffer.append(" description: ");
        buffer.append(this.description);
        buffer.append(" createdTime: ");
        buffer.append(this.createdTime);
        buffer.append(" destroyedTime: ");
        buffer.append(this.destroyedTime);
        buffer.append(" stage: ");
        buffer.append(this.stage);
        buffer.append(" shared: ");
        buffer.append(this.shared);
        buffer.append(" logLevel: ");
        buffer.append(this.logLevel);
        // Each array is framed by " { " and " } ". For {"a","b"} this yields " {
        // referenceApplications[0]: a referenceApplications[1]: b } ", and for null or an empty
        // array it yields " {  } ".
        buffer.append(" { ");
        // The null test sits in the loop condition, so a null array ends the loop before any index
        // is read and no NullPointerException arises.
        for (int i = 0; referenceApplications != null
                && i < referenceApplications.length; i++) {
            buffer.append(" referenceApplications[" + i + "]: ");
            buffer.append(referenceApplications[i]);
        }
        buffer.append(" } ");
        
        buffer.append(" imageLogging: ");
        buffer.append(this.imageLogging);
        
        buffer.append(" blackboxRecording: ");
        buffer.append(this.blackboxRecording);
        
        buffer.append(" lazyInit: ");
        buffer.append(this.lazyInit);

        buffer.append(" applicationType: ");
        buffer.append(this.applicationType);

        buffer.append(" serviceCount: ");
        buffer.append(this.serviceCount);

        buffer.append(" { ");
        // Uses the same null-tolerant loop as the referenced applications, so a null set through
        // the constructor or setter still prints as empty braces.
        for (int i = 0; validatingClientPatterns != null
                && i < validatingClientPatterns.length; i++) {
            buffer.append(" validatingClientPatterns[" + i + "]: ");
            buffer.append(validatingClientPatterns[i]);
        }
        buffer.append(" } ");

        // The closing bracket is appended last, after both array sections, so the whole value
        // stays on one line.
        buffer.append("]");
        return buffer.toString();
    }
}
