package bxm.omm.root;

import java.io.Serializable;

/**
 * Root of every message object (OMM). Fields are read and written by name, so callers such as the
 * request resolvers, validation and service-link mapping need no knowledge of the concrete class.
 */
public interface IOmmObject extends Serializable {

	/**
	 * Sets the field called key. Implementations throw IllegalArgumentException for a name they
	 * do not know.
	 */
	void set(String key, Object value);

	/**
	 * Returns the value of the field called key. Implementations throw IllegalArgumentException
	 * for a name they do not know.
	 */
	Object get(String key);
}
