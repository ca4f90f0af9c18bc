package omm.app;

import java.math.BigDecimal;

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
		Order out = new Order();
		out.setCustomer(in.getCustomer() + "@" + in.getAddress().getCity());
		out.setAmount(in.getAmount().multiply(new BigDecimal(pieces)));
		out.setAddress(in.getAddress());
		out.setItemCnt(in.getItemCnt());
		out.setItems(in.getItems());
		return out;
	}
}
