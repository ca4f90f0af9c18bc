/*
 * Enumerates command result kinds, each paired with an integer code taken from
 * CommandResponseDefinitions and read through code().
 */
package bxm.instance;

public enum CommandResponse {

    NOTHING(
            CommandResponseDefinitions.NOTHING), DEPLOY_SESSION_ALREADY_CREATED(
            CommandResponseDefinitions.DEPLOY_SESSION_ALREADY_CREATED), DEPLOY_SESSION_NOT_CREATED(
            CommandResponseDefinitions.DEPLOY_SESSION_NOT_CREATED), DEPLOY_SESSION_INVALIDATED(
            CommandResponseDefinitions.DEPLOY_SESSION_INVALIDATED), UNDEPLOY_NOTSUPPORTED(
            CommandResponseDefinitions.UNDEPLOY_NOTSUPPORTED), DEPLOY_NOTSUPPORTED(
            CommandResponseDefinitions.DEPLOY_NOTSUPPORTED), APPLICATION_NOTFOUND(
            CommandResponseDefinitions.APPLICATION_NOTFOUND), APPLICATION_ALREADY_UNDEPLOYED(
            CommandResponseDefinitions.APPLICATION_ALREADY_UNDEPLOYED), APPLICATION_ALREADY_DEPLOYED(
            CommandResponseDefinitions.APPLICATION_ALREADY_DEPLOYED), INVALID_APPLICATION_FORMAT(
            CommandResponseDefinitions.INVALID_APPLICATION_FORMAT), INVALID_APPLICATION_LOADINGMODE(
            CommandResponseDefinitions.INVALID_APPLICATION_LOADINGMODE), SHAREDAPPLICATION_REFRESH_OR_REMOVE_NOTSUPPORTED(
            CommandResponseDefinitions.SHAREDAPPLICATION_REFRESH_OR_REMOVE_NOTSUPPORTED), INVALIDCOMMAND(
            CommandResponseDefinitions.INVALIDCOMMAND);

    /**
     * The code is copied from the static field when the enum initializes, so later reassigning a
     * CommandResponseDefinitions field does not change it.
     */
    private int code;

    CommandResponse(int code) {
        this.code = code;
    }

    /**
     * Codes are not ordinal(): INVALID_APPLICATION_LOADINGMODE is the eleventh constant (ordinal
     * 10) but returns 16.
     */
    public int code() {
        return this.code;
    }

}
