package bxm.omm.predict;

/**
 * Implemented by message objects that can tell in advance how long their marshalled form is.
 */
public interface Predictable {

	/**
	 * @return predicted length of the marshalled message in bytes
	 */
	long predictMessageLength();
}
