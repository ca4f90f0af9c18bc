package bxm.omm.marshaller.info;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The layout of one message class: its annotated fields, superclass fields first, each class's
 * fields in declaration order.
 */
public class MarshalInfo {

	private final List<FieldInfo> fis;

	private final Map<String, FieldInfo> byName = new HashMap<String, FieldInfo>();

	public MarshalInfo(List<FieldInfo> fis) {
		this.fis = Collections.unmodifiableList(fis);
		for (FieldInfo fi : fis) {
			byName.put(fi.getName(), fi);
		}
	}

	public List<FieldInfo> getFis() {
		return fis;
	}

	/**
	 * @return the field called name, or null
	 */
	public FieldInfo getFieldInfo(String name) {
		return byName.get(name);
	}
}
