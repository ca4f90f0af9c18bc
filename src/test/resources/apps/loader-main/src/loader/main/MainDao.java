/*
 * Data-access bean with the fixed tag dao; MainService fetches it by type, not by name.
 */
package loader.main;

import bxm.container.annotation.BxmDataAccess;

@BxmDataAccess(datasource = "ds", mapper = "m")
public class MainDao {

	public String tag() { return "dao"; }
}
