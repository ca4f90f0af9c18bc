package bxm.omm.marshaller.factory;

import bxm.omm.marshaller.FixedLengthMarshaller;
import bxm.omm.marshaller.IBxmMarshaller;
import bxm.omm.marshaller.JaxbMarshaller;

/**
 * Creates marshallers by kind. Every call gives a new marshaller; callers cache it themselves
 * (one per application and kind).
 */
public class BxmMarshallerFactory {

	/**
	 * Kinds of marshaller.
	 */
	public enum Marshaller {
		/** XML through JAXB */
		JAXB,
		/** fixed-length records laid out by BxmOmm_Field */
		OMM_FLD
	}

	public static BxmMarshallerFactory newInstance() {
		return new BxmMarshallerFactory();
	}

	/**
	 * @return a new marshaller of the given kind
	 */
	public IBxmMarshaller getMarshaller(Marshaller type) {
		switch (type) {
		case JAXB:
			return new JaxbMarshaller();
		case OMM_FLD:
			return new FixedLengthMarshaller();
		default:
			throw new IllegalArgumentException("unknown marshaller type [" + type + "].");
		}
	}
}
