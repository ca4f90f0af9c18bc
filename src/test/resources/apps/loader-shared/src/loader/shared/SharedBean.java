/*
 * Named bean sharedBean; MainService concatenates it, so the text that appears is its toString,
 * shared.
 */
package loader.shared;

import bxm.container.annotation.BxmBean;

@BxmBean("sharedBean")
public class SharedBean {

	public String toString() { return "shared"; }
}
