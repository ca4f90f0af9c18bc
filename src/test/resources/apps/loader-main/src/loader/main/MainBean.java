/*
 * Named bean mainBean with a fixed tag; MainService fetches it by name.
 */
package loader.main;

import bxm.container.annotation.BxmBean;

@BxmBean("mainBean")
public class MainBean {

	public String tag() { return "bean"; }
}
