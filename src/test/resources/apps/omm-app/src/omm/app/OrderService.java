package omm.app;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;

import bxm.container.annotation.BxmService;
import bxm.container.annotation.BxmServiceOperation;

@BxmService("OrderService")
public class OrderService {

	/** Prices the order: amount times the number of pieces, customer tagged with the city. */
	@BxmServiceOperation("price")
	public Order price(Order in) {
		int pieces = 0;
		for (Item item : in.getItems()) {
			pieces += item.getQty().intValue();
		}
		Order out = copy(in);
		out.setCustomer(in.getCustomer() + "@" + in.getAddress().getCity());
		out.setAmount(in.getAmount().multiply(new BigDecimal(pieces)));
		return out;
	}

	/** Gives the items back in reverse order. */
	@BxmServiceOperation("reverse")
	public Order reverse(Order in) {
		Order out = copy(in);
		Collections.reverse(out.getItems());
		return out;
	}

	private static Order copy(Order in) {
		Order out = new Order();
		out.setCustomer(in.getCustomer());
		out.setAmount(in.getAmount());
		out.setAddress(in.getAddress());
		out.setItemCnt(in.getItemCnt());
		out.setItems(new ArrayList<Item>(in.getItems()));
		return out;
	}
}
