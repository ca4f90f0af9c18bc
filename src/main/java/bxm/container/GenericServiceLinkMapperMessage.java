package bxm.container;

/**
 * One entry of a link mapping definition, read from JSON such as
 * <code>[{"source":"TRX0001","inout":"in","type":"R","map":"com.x.Mapper"}]</code>.
 * <ul>
 * <li>source: the transaction code whose request or stored output is mapped</li>
 * <li>inout: for the start transaction, "in" (the default when absent) maps its request,
 * anything else its stored output</li>
 * <li>type: "A" automatic field mapping, "R" mapping by the mapper class named in map</li>
 * <li>map: the mapper class name, loaded through the application's class loader</li>
 * </ul>
 */
public class GenericServiceLinkMapperMessage {

	private String source;

	private String inout;

	private String type;

	private String map;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getInout() {
		return inout;
	}

	public void setInout(String inout) {
		this.inout = inout;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMap() {
		return map;
	}

	public void setMap(String map) {
		this.map = map;
	}

}
