/*
 * Integer codes for command results, mirrored one-to-one by the CommandResponse constants.
 */
package bxm.instance;

public class CommandResponseDefinitions {

    public static int NOTHING = 0;

    public static int DEPLOY_SESSION_ALREADY_CREATED = 1;

    public static int DEPLOY_SESSION_NOT_CREATED = 2;

    public static int DEPLOY_SESSION_INVALIDATED = 3;

    public static int UNDEPLOY_NOTSUPPORTED = 4;

    public static int DEPLOY_NOTSUPPORTED = 5;

    public static int APPLICATION_NOTFOUND = 6;

    public static int APPLICATION_ALREADY_UNDEPLOYED = 7;

    public static int APPLICATION_ALREADY_DEPLOYED = 8;

    public static int INVALID_APPLICATION_FORMAT = 9;

    /**
     * The values run 0 to 9 and then resume at 16, so nothing here uses 10 to 15.
     */
    public static int INVALID_APPLICATION_LOADINGMODE = 16;

    public static int SHAREDAPPLICATION_REFRESH_OR_REMOVE_NOTSUPPORTED = 17;

    public static int INVALIDCOMMAND = 18;

}
