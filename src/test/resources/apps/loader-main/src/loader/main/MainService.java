package loader.main;

import bxm.container.LApplicationContext;
import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;

@BxmService("MainService")
public class MainService {

	/** Looks its beans up by name and by type, and the shared application's bean through the parent. */
	@BxmServiceOperation("beans")
	public Msg beans(Msg in) {
		Msg out = new Msg();
		out.set("text", ((MainBean) LApplicationContext.getBean("mainBean")).tag() + "," + LApplicationContext.getBean(MainDao.class).tag()
				+ "," + LApplicationContext.getBean("sharedBean") + "," + in.get("text"));
		return out;
	}
}
