package bxm.omm.marshaller;

import bxm.common.util.StringUtils;
import bxm.omm.annotation.BxmOmm_Field;
import bxm.omm.format.wrapper.DateFormattedWrapper;
import bxm.omm.marshaller.info.FieldInfo;
import bxm.omm.marshaller.info.MarshalInfo;
import bxm.omm.root.IOmmObject;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Fixed-length record marshaller (OMM_FLD).
 * <p>
 * A message object is one record: its {@link BxmOmm_Field} fields one after the other, superclass
 * fields first. Each value takes exactly {@code length} bytes in the given encoding, aligned to
 * {@code align} and padded with {@code fill} (a space by default, '0' for right-aligned numbers;
 * numbers are right-aligned unless told otherwise). Numbers carry {@code decimal} fraction digits
 * after an explicit point, or follow {@code format} as a DecimalFormat pattern; dates follow
 * {@code format} as a SimpleDateFormat pattern (default: as much of "yyyyMMddHHmmssSSS" as fits).
 * A Byte is one raw byte. A nested message object is a nested record, and a List repeats its
 * element as many times as the sibling field named by {@code arrayReference} says; that field
 * must come earlier in the record.
 * <p>
 * Reading takes exactly the bytes of one record from the stream, so a header and a body can be
 * read one after the other from one stream. No stream is ever closed.
 */
public class FixedLengthMarshaller extends AbsFieldMarshaller {

	/** Encoding used when none is given. */
	private static final String DEFAULT_ENCODING = "UTF-8";

	private static final String DEFAULT_DATE_FORMAT = "yyyyMMddHHmmssSSS";

	/** {@inheritDoc} The fixed-length format has no properties; the call is ignored. */
	@Override
	public void setProperty(String name, Object value) {
	}

	@Override
	public void marshal(Object obj, OutputStream out) throws Exception {
		marshal(obj, out, null);
	}

	@Override
	public void marshal(Object obj, OutputStream out, String encoding) throws Exception {
		if (obj == null) {
			throw new IllegalArgumentException("object to marshal can not be null.");
		}
		// The whole record is built first, so a failure writes nothing to the stream.
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		writeRecord(obj.getClass(), obj, record, charset(encoding));
		record.writeTo(out);
		out.flush();
	}

	@Override
	public void marshal(Object obj, XMLStreamWriter writer) {
		throw new UnsupportedOperationException("fixed-length marshaller does not write xml.");
	}

	@Override
	public <T> T unmarshal(Class<T> type, InputStream in) throws Exception {
		return unmarshal(type, in, null);
	}

	@Override
	public <T> T unmarshal(Class<T> type, InputStream in, String encoding) throws Exception {
		return type.cast(readRecord(type, in, charset(encoding)));
	}

	@Override
	public <T> T unmarshal(Class<T> type, XMLEventReader reader) {
		throw new UnsupportedOperationException("fixed-length marshaller does not read xml.");
	}

	private static Charset charset(String encoding) {
		return Charset.forName(StringUtils.hasText(encoding) ? encoding : DEFAULT_ENCODING);
	}

	/**
	 * Writes one record of type; a null obj gives a record of empty values.
	 */
	private void writeRecord(Class<?> type, Object obj, OutputStream out, Charset cs) throws Exception {
		MarshalInfo info = getMarshalInfo(type);
		for (FieldInfo fi : info.getFis()) {
			Object value = obj == null ? null : fi.getField().get(obj);
			if (List.class.isAssignableFrom(fi.getType())) {
				// Exactly count elements: missing ones are written empty, extra ones are left out.
				int count = repeatCount(info, fi, obj);
				List<?> list = (List<?>) value;
				Class<?> elementType = elementType(fi);
				for (int i = 0; i < count; i++) {
					writeValue(fi, elementType, list != null && i < list.size() ? list.get(i) : null, out, cs);
				}
			} else {
				writeValue(fi, fi.getType(), value, out, cs);
			}
		}
	}

	private void writeValue(FieldInfo fi, Class<?> type, Object value, OutputStream out, Charset cs) throws Exception {
		if (IOmmObject.class.isAssignableFrom(type)) {
			writeRecord(type, value, out, cs);
			return;
		}
		BxmOmm_Field field = fi.getAnnotation();
		int length = field.length();
		if (type == Byte.class || type == byte.class) {
			// One raw byte (e.g. a set of bit flags); a null value is written as 0.
			byte[] bytes = new byte[length];
			Arrays.fill(bytes, fillByte(field, false, cs));
			if (length > 0) {
				bytes[0] = value == null ? 0 : ((Number) value).byteValue();
			}
			out.write(bytes);
			return;
		}
		if (type == byte[].class) {
			byte[] bytes = new byte[length];
			if (value != null) {
				System.arraycopy((byte[]) value, 0, bytes, 0, Math.min(length, ((byte[]) value).length));
			}
			out.write(bytes);
			return;
		}
		boolean numeric = isNumeric(type);
		String text = toText(field, value);
		byte[] bytes = text == null ? new byte[0] : text.getBytes(cs);
		if (bytes.length > length) {
			if (numeric) {
				throw new IllegalArgumentException("value [" + text + "] of field [" + fi.getName() + "] does not fit in " + length + " bytes.");
			}
			bytes = truncate(text, length, cs);
		}
		byte fill = fillByte(field, numeric, cs);
		int pad = length - bytes.length;
		if (rightAligned(field, numeric)) {
			// A zero-filled negative number keeps its sign in front: -12 in 5 bytes is "-0012".
			int offset = 0;
			if (numeric && fillChar(field, true) == '0' && text != null && text.startsWith("-")) {
				out.write(bytes, 0, 1);
				offset = 1;
			}
			writeFill(out, fill, pad);
			out.write(bytes, offset, bytes.length - offset);
		} else {
			out.write(bytes);
			writeFill(out, fill, pad);
		}
	}

	private static void writeFill(OutputStream out, byte fill, int count) throws Exception {
		for (int i = 0; i < count; i++) {
			out.write(fill);
		}
	}

	/**
	 * The leading characters of text that fit in length bytes; no character is cut in half.
	 */
	private static byte[] truncate(String text, int length, Charset cs) {
		CharsetEncoder encoder = cs.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
		ByteBuffer buffer = ByteBuffer.allocate(length);
		encoder.encode(CharBuffer.wrap(text), buffer, true);
		return Arrays.copyOf(buffer.array(), buffer.position());
	}

	/**
	 * Text form of a value, or null for a null value.
	 */
	private static String toText(BxmOmm_Field field, Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Date) {
			return new SimpleDateFormat(datePattern(field)).format((Date) value);
		}
		if (value instanceof Number) {
			if (StringUtils.hasText(field.format())) {
				return new DecimalFormat(field.format()).format(value);
			}
			return toBigDecimal((Number) value).setScale(field.decimal(), RoundingMode.HALF_UP).toPlainString();
		}
		if (value instanceof Boolean) {
			boolean flag = ((Boolean) value).booleanValue();
			return field.length() >= 5 ? String.valueOf(flag) : (flag ? "Y" : "N");
		}
		return value.toString();
	}

	private static BigDecimal toBigDecimal(Number number) {
		if (number instanceof BigDecimal) {
			return (BigDecimal) number;
		}
		if (number instanceof BigInteger) {
			return new BigDecimal((BigInteger) number);
		}
		if (number instanceof Double || number instanceof Float) {
			return new BigDecimal(number.toString());
		}
		return BigDecimal.valueOf(number.longValue());
	}

	/**
	 * Reads one record of type.
	 */
	private Object readRecord(Class<?> type, InputStream in, Charset cs) throws Exception {
		MarshalInfo info = getMarshalInfo(type);
		Object obj = type.newInstance();
		for (FieldInfo fi : info.getFis()) {
			if (List.class.isAssignableFrom(fi.getType())) {
				int count = repeatCount(info, fi, obj);
				Class<?> elementType = elementType(fi);
				List<Object> list = new ArrayList<Object>(count);
				for (int i = 0; i < count; i++) {
					list.add(readValue(fi, elementType, in, cs));
				}
				fi.getField().set(obj, list);
			} else {
				Object value = readValue(fi, fi.getType(), in, cs);
				// An empty primitive field keeps its default value.
				if (value != null || !fi.getType().isPrimitive()) {
					fi.getField().set(obj, value);
				}
			}
		}
		return obj;
	}

	private Object readValue(FieldInfo fi, Class<?> type, InputStream in, Charset cs) throws Exception {
		if (IOmmObject.class.isAssignableFrom(type)) {
			return readRecord(type, in, cs);
		}
		BxmOmm_Field field = fi.getAnnotation();
		byte[] bytes = readFully(in, field.length());
		if (type == Byte.class || type == byte.class) {
			return bytes.length > 0 ? Byte.valueOf(bytes[0]) : null;
		}
		if (type == byte[].class) {
			return bytes;
		}
		boolean numeric = isNumeric(type);
		String text = new String(bytes, cs);
		char fill = fillChar(field, numeric);
		if (numeric) {
			// Zeros are digits, so only spaces and another fill character are taken off.
			text = fill == '0' ? text.trim() : strip(text.trim(), fill, true, true);
		} else {
			boolean right = rightAligned(field, false);
			text = strip(text, fill, right, !right);
		}
		if (text.length() == 0) {
			return null;
		}
		try {
			return fromText(field, type, text);
		} catch (Exception e) {
			throw new IllegalArgumentException("can not read value [" + text + "] of field [" + fi.getName() + "] as " + type.getName() + ".", e);
		}
	}

	private static Object fromText(BxmOmm_Field field, Class<?> type, String text) throws Exception {
		if (type == String.class || type == Object.class || type == CharSequence.class) {
			return text;
		}
		if (type == Character.class || type == char.class) {
			return Character.valueOf(text.charAt(0));
		}
		if (type == Boolean.class || type == boolean.class) {
			return Boolean.valueOf("true".equalsIgnoreCase(text) || "Y".equalsIgnoreCase(text) || "1".equals(text));
		}
		if (isNumeric(type)) {
			BigDecimal number;
			if (StringUtils.hasText(field.format())) {
				DecimalFormat format = new DecimalFormat(field.format());
				format.setParseBigDecimal(true);
				number = (BigDecimal) format.parseObject(text);
			} else {
				number = new BigDecimal(text);
			}
			if (type == Integer.class || type == int.class) {
				return Integer.valueOf(number.intValue());
			} else if (type == Long.class || type == long.class) {
				return Long.valueOf(number.longValue());
			} else if (type == Short.class || type == short.class) {
				return Short.valueOf(number.shortValue());
			} else if (type == Double.class || type == double.class) {
				return Double.valueOf(number.doubleValue());
			} else if (type == Float.class || type == float.class) {
				return Float.valueOf(number.floatValue());
			} else if (type == BigInteger.class) {
				return number.toBigInteger();
			}
			return number;
		}
		if (Date.class.isAssignableFrom(type) || DateFormattedWrapper.class.isAssignableFrom(type)) {
			SimpleDateFormat format = new SimpleDateFormat(datePattern(field));
			format.setLenient(false);
			Date date = format.parse(text);
			if (type.isAssignableFrom(Date.class)) {
				return date;
			}
			// Date subclasses (java.sql types, formatted wrappers) are built from the time value.
			try {
				return type.getConstructor(long.class).newInstance(date.getTime());
			} catch (NoSuchMethodException e) {
				Date typed = (Date) type.newInstance();
				typed.setTime(date.getTime());
				return typed;
			}
		}
		throw new IllegalArgumentException("unsupported field type.");
	}

	/**
	 * The repeat count of a list field: the value of the sibling field named by arrayReference.
	 */
	private static int repeatCount(MarshalInfo info, FieldInfo fi, Object obj) throws Exception {
		String reference = fi.getAnnotation().arrayReference();
		FieldInfo countField = StringUtils.hasText(reference) ? info.getFieldInfo(reference) : null;
		if (countField == null) {
			throw new IllegalStateException("list field [" + fi.getName() + "] of [" + fi.getField().getDeclaringClass().getName()
					+ "] needs an arrayReference to an annotated count field.");
		}
		Object count = obj == null ? null : countField.getField().get(obj);
		int result = 0;
		if (count instanceof Number) {
			result = ((Number) count).intValue();
		} else if (count != null && StringUtils.hasText(count.toString())) {
			result = Integer.parseInt(count.toString().trim());
		}
		return Math.max(result, 0);
	}

	private static Class<?> elementType(FieldInfo fi) {
		Class<?>[] args = fi.getArgumentClasses();
		return args != null && args.length == 1 ? args[0] : String.class;
	}

	private static byte[] readFully(InputStream in, int length) throws Exception {
		byte[] bytes = new byte[length];
		int offset = 0;
		while (offset < length) {
			int read = in.read(bytes, offset, length - offset);
			if (read < 0) {
				throw new EOFException("stream ended after " + offset + " of " + length + " bytes of a field.");
			}
			offset += read;
		}
		return bytes;
	}

	private static String strip(String text, char fill, boolean leading, boolean trailing) {
		int begin = 0;
		int end = text.length();
		while (leading && begin < end && text.charAt(begin) == fill) {
			begin++;
		}
		while (trailing && end > begin && text.charAt(end - 1) == fill) {
			end--;
		}
		return text.substring(begin, end);
	}

	private static boolean isNumeric(Class<?> type) {
		return Number.class.isAssignableFrom(type)
				|| (type.isPrimitive() && type != boolean.class && type != char.class && type != void.class);
	}

	private static boolean rightAligned(BxmOmm_Field field, boolean numeric) {
		return StringUtils.hasText(field.align()) ? "right".equalsIgnoreCase(field.align().trim()) : numeric;
	}

	private static char fillChar(BxmOmm_Field field, boolean numeric) {
		if (field.fill().length() > 0) {
			return field.fill().charAt(0);
		}
		return numeric && rightAligned(field, true) ? '0' : ' ';
	}

	private static byte fillByte(BxmOmm_Field field, boolean numeric, Charset cs) {
		byte[] bytes = String.valueOf(fillChar(field, numeric)).getBytes(cs);
		return bytes.length == 1 ? bytes[0] : " ".getBytes(cs)[0];
	}

	private static String datePattern(BxmOmm_Field field) {
		if (StringUtils.hasText(field.format())) {
			return field.format();
		}
		return DEFAULT_DATE_FORMAT.substring(0, Math.min(Math.max(field.length(), 1), DEFAULT_DATE_FORMAT.length()));
	}
}
