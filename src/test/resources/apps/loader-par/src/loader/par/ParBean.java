/*
 * Named bean parBean with the fixed tag par; ParService.echo fetches it by name.
 */
package loader.par;

import bxm.container.annotation.BxmBean;

@BxmBean("parBean")
public class ParBean {

	public String tag() { return "par"; }
}
