package bxm.inf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 外部インタフェースが関連する変換をサポートします。
 * 該当クラスでは名前と意味の統一性に注意してください。
 * 
 */
public class TypeConversion {
	
	/**
	 * Default padding byte for writeStrToBytes.
	 */
	private static final byte FILLER		= (byte)0;
	/**
	 * Padding byte for writeStrToSpBytes.
	 */
	private static final byte WHITESPACE	= (byte)0x20;//' ';

	// Integer, Long, Float, Double, Byteに変換するメソッド群
	
	/**
	 * int型の指定データをIntegerオブジェクトに変換します。<br>
	 * @param inputValue 入力する指定データ
	 * @return Integerオブジェクト
	 */
	public static Integer toInteger(final int inputValue) {
		Integer returnValue = null;//Integer クラス
		
		// The constructor always yields a new instance, never a cached one.
		returnValue = new Integer(inputValue);
		
		return returnValue;
	}

	/**
	 * long型の指定データをLongオブジェクトに変換します。<br>
	 * @param inputValue 入力する指定データ
	 * @return Longオブジェクト
	 */
	public static Long toLong( final long inputValue ) {
		Long returnValue = null;//Long クラス
		
		returnValue = new Long(inputValue);
				
		return returnValue;
		
	}

	/**
	 * float型の指定データをFloatオブジェクトに変換します。<br>
	 * @param inputValue 入力する指定データ
	 * @return Floatオブジェクト
	 */
	public static Float toFloat( final float inputValue ) {
		Float returnValue = null;//Float クラス
		
		returnValue = new Float(inputValue);
		
		return returnValue;
	}

	/**
	 * double型の指定データをDoubleオブジェクトに変換します。<br>
	 * @param inputValue 入力する指定データ
	 * @return Doubleオブジェクト
	 */
	public static Double toDouble( final double inputValue ) {
		Double returnValue = null;//Double クラス
				
		returnValue = new Double(inputValue);
		
		return returnValue;
	}

	/**
	 * byte型の指定データをByteオブジェクトに変換します。<br>
	 * @param inputValue 入力する指定データ
	 * @return Byteオブジェクト
	 */
	public static Byte toByte( final byte inputValue ) {
		Byte returnValue = null;//Byte クラス
				
		returnValue = new Byte(inputValue);
		
		return returnValue;
	}
	
	// Integer, Long, Float, Double, Byteをプリミティブ型に変換するメソッド群
	
	/**
	 * Integerオブジェクトをプリミティブ型int型に変換します。<br>
	 * @param inputValue 入力するIntegerオブジェクト
	 * @return プリミティブ型のdata
	 */
	public static int toInt( final Integer inputValue ) {
		// The unboxing methods from here on throw NullPointerException for a null argument.
		int returnValue = 0;//int
				
		returnValue = inputValue.intValue();
				
		return returnValue;
	}

	/**
	 * Longオブジェクトをプリミティブ型long型に変換します。<br>
	 * 
	 * @param inputValue 入力するLongオブジェクト
	 * @return プリミティブ型のデータ
	 */
	public static long toLong( final Long inputValue ) {
		long returnValue = (long)0;//long
						
		returnValue = inputValue.longValue();
						
		return returnValue;
	}

	/**
	 * Floatオブジェクトをプリミティブ型float型に変換します。<br>
	 * @param inputValue 入力するFloatオブジェクト
	 * @return プリミティブ型のデータ
	 */
	public static float toFloat( final Float inputValue ) {
		float returnValue = (float)0;//float
		
		returnValue = inputValue.floatValue();
							
		return returnValue;
	}

	/**
	 * Doubleオブジェクトをプリミティブ型double型に変換します。<br>
	 * 
	 * @param inputValue 入力するDoubleオブジェクト
	 * @return プリミティブ型のデータ
	 */
	public static double toDouble( final Double inputValue ) {
		double returnValue = (double)0;//double
							
		returnValue = inputValue.doubleValue();
									
		return returnValue;
	}

	/**
	 * Byteオブジェクトをプリミティブ型byte型に変換します。<br>
	 * 
	 * @param inputValue 入力するByteオブジェクト
	 * @return プリミティブ型のデータ
	 */
	public static byte toByte( final Byte inputValue ) {
		byte returnValue = (byte)0;//byte
		
		returnValue = inputValue.byteValue();
			
		return returnValue;
	}
	
	// プリミティブ型をInteger, Long, Float, Double, Byteタイプのオブジェクトに変換するメソッド群
	
	/**
	 * プリミティブ型のint配列をIntegerのオブジェクト配列に変換します。<br>
	 * 
	 * @param inputValue 入力するint型の配列
	 * @return Integer型のデータが出力セットされたIntegerオブジェクト配列
	 */
	public static Integer[] toIntegers(final int[] inputValue) {
		Integer[] returnValue = null;//Integer クラス
		
		// A null array throws NullPointerException; an empty array gives an empty result.
		returnValue = new Integer[inputValue.length];
	    
	    for (int i=0; i<inputValue.length; i++) {
	    	returnValue[i] = new Integer(inputValue[i]);
	    }
	    
		return returnValue;
	}

	/**
	 * プリミティブ型のlong配列をLongのオブジェクト配列に変換します。<br>
	 * 
	 * @param inputValue 入力するlong型の配列
	 * @return Long型のデータが出力セットされたLongオブジェクト配列
	 */
	public static Long[] toLongs( final long[] inputValue ) {
		Long[] returnValue = null;//Long クラス
				
		returnValue = new Long[inputValue.length];
		
		for(int i=0; i<inputValue.length; i++) {
			returnValue[i] = new Long(inputValue[i]);
		}
		
		return returnValue;
		
	}

	/**
	 * プリミティブ型のfloat配列をFloatオブジェクト配列に変換します。<br>
	 * @param inputValue 入力するfloat型の配列
	 * @return float型のデータが出力セットされたFloatオブジェクト配列
	 */
	public static Float[] toFloats( final float[] inputValue ) {
		Float[] returnValue = null;//Float クラス
		
		returnValue = new Float[inputValue.length];
				
		for ( int i=0; i<inputValue.length; i++ ) {
			returnValue[i] = new Float(inputValue[i]);
		}
		
		return returnValue;
	}

	/**
	 * プリミティブ型のdouble配列をDoubleオブジェクト配列に変換します。<br>
	 * @param inputValue 入力するdouble型の配列
	 * @return Double型のデータが出力セットされたDoubleオブジェクト配列
	 */
	public static Double[] toDoubles( final double[] inputValue ) {
		Double[] returnValue = null;//Double クラス
				
		returnValue = new Double[inputValue.length];
				
		for ( int i=0; i<inputValue.length; i++ ) {
			returnValue[i] = new Double( inputValue[i] );
		}
				
		return returnValue;
	}

	/**
	 * プリミティブ型のbyte配列をByteオブジェクト配列に変換します。<br>
	 * @param inputValue 入力するbyte型の配列
	 * @return byte型のデータが出力セットされたByteオブジェクト配列
	 */
	public static Byte[] toBytes( final byte[] inputValue ) {
		Byte[] returnValue = null;//Byte クラス
		
		returnValue = new Byte[inputValue.length];
				
		for ( int i=0; i<inputValue.length; i++ ) {
			returnValue[i] = new Byte(inputValue[i]);
		}
		
		return returnValue;
	}
	
	// Integer, Long, Float, Double, Byteのオブジェクト配列をプリミティブ型配列に変換するメソッド群
	
	/**
	 * Integerのオブジェクト配列をプリミティブ型のint配列に変換します。<br>
	 * @param inputValue 入力するIntegerオブジェクト配列
	 * @return プリミティブ型のint配列
	 */
	public static int[] toInts(Integer[] inputValue) {
		int[] returnValue = null;//int
		
		returnValue = new int[inputValue.length];
		for(int i = 0; i < inputValue.length; i++) {
			// Auto-unboxing: a null element throws NullPointerException.
			returnValue[i] = inputValue[i];
		}
		
		return returnValue;
	}

	/**
	 * Longのオブジェクト配列をプリミティブ型のlong配列に変換します。<br>
	 * 
	 * @param inputValue 入力するLongオブジェクト配列
	 * @return プリミティブ型のlong配列
	 */
	public static long[] toLongs( Long[] inputValue ) {
		long[] returnValue = null;//long
		
		returnValue = new long[inputValue.length];
				
		for ( int i=0; i<inputValue.length; i++ ) {
			returnValue[i] = inputValue[i].longValue();
		}
				
		return returnValue;
	}

	/**
	 * Floatのオブジェクト配列をプリミティブ型のfloat配列に変換します。<br>
	 * 
	 * @param inputValue 入力するFloatオブジェクト配列
	 * @return プリミティブ型のfloat配列
	 */
	 public static float[] toFloats( Float[] inputValue ) {
		float[] returnValue = null;//float
		
		returnValue = new float[inputValue.length];
				
		for ( int i=0; i<inputValue.length; i++ ) {
			returnValue[i] = inputValue[i].floatValue();
		}
		
		return returnValue;
	}

	/**
	 * Doubleのオブジェクト配列をプリミティブ型のdouble配列に変換します。<br>
	 * 
	 * @param inputValue 入力するDoubleオブジェクト配列
	 * @return プリミティブ型のdouble配列
	 */
	public static double[] toDoubles( Double[] inputValue ) {
		double[] returnValue = null;//double
		
		returnValue = new double[inputValue.length];
		
		for ( int i=0; i<inputValue.length; i++ ) {
			returnValue[i] = inputValue[i].doubleValue();
		}
		
		return returnValue;
	}

	/**
	 * Byteのオブジェクト配列をプリミティブ型のbyte配列に変換します。<br>
	 * @param inputValue 入力するByteオブジェクト配列
	 * @return プリミティブ型のbyte配列
	 */
	public static byte[] toBytes( Byte[] inputValue ) {
		byte[] returnValue = null;//byte
		
		returnValue = new byte[inputValue.length];
		
		for ( int i = 0; i < inputValue.length; i++ ) {
			returnValue[i] = inputValue[i].byteValue();
		}
		
		return returnValue;
	}
	
	
	
	// InputStream/OutputStreamとの読み書きを行うメソッド群
	
	/**
	 * InputStreamから指定長のデータを読み込み、
	 * 文字列変換した数値データをInt値に変換します。<br>
	 * 
	 * @param inStream 入力する指定のデータが格納されたInputStream型のオブジェクト
	 * @param length 読み込むバイト数
	 * @return RO/DTOオブジェクトに設定可能なInt単独型変数
	 * @throws EisExecutionException 変換失敗
	 */
	public static int readToInt(final InputStream inStream, final int length) throws EisExecutionException {
		try {
			// The bytes are decoded with the platform default charset and parsed without trimming.
			// A space-padded field such as "  12" fails to parse and is reported as
			// EisExecutionException.
			byte[] bytes = new byte[length];
			new DataInputStream(inStream).readFully(bytes, 0, length);
			return Integer.parseInt(new String(bytes));
		}catch(Throwable th) {
			throw new EisExecutionException(th.getMessage(), th);
		}
	}

	/**
	 * Returns defaultValue on any failure, so the declared EisExecutionException never escapes.
	 * Bytes already read are not returned to the stream.
	 */
	public static int readToInt(final InputStream inStream, final int length, final int defaultValue) throws EisExecutionException {
		try {
			return readToInt(inStream, length);
		}catch(Throwable th) {
			return defaultValue;
		}
	}
	
	/**
	 * InputStreamから指定長のデータを読み込み、
	 * 文字列変換した数値データをLong値に変換します。<br>
	 * @param inStream 入力する指定のデータが格納されたInputStream型のオブジェクト
	 * @param length 読み込むバイト数
	 * @return RO/DTOオブジェクトに設定可能なLong単独型変数
	 * @throws EisExecutionException 変換失敗
	 */
	public static long readToLong(final InputStream inStream, final int length) throws EisExecutionException {
		try {
			byte[] bytes = new byte[length];
			new DataInputStream(inStream).readFully(bytes, 0, length);
			// Same rules as readToInt: no trimming, default charset.
			return Long.parseLong(new String(bytes));
		}catch(Throwable th) {
			throw new EisExecutionException(th.getMessage(), th);
		}
	}
	
	public static long readToLong(final InputStream inStream, final int length, final long defaultValue) throws EisExecutionException {
		try {
			return readToLong(inStream, length);
		}catch(Throwable th) {
			return defaultValue;
		}
	}
	
	/**
	 * 
	 * InputStreamから指定長のデータを読み込み、
	 * 文字列変換した数値データをFloat値に変換します。<br>
	 * 
	 * @param inStream 入力する指定のデータが格納されたInputStream型のオブジェクト
	 * @param length 読み込むバイト数
	 * @return RO/DTOオブジェクトに設定可能なFloat単独型変数
	 * @throws EisExecutionException 変換失敗
	 */
	public static float readToFloat(final InputStream inStream, final int length) throws EisExecutionException {
		try {
			byte[] bytes = new byte[length];
			new DataInputStream(inStream).readFully(bytes, 0, length);
			// Float.parseFloat trims surrounding whitespace, so space-padded fields parse here,
			// unlike readToInt and readToLong.
			return Float.parseFloat(new String(bytes));
		}catch(Throwable th) {
			throw new EisExecutionException(th.getMessage(), th);
		}
	}
	
	public static float readToFloat(final InputStream inStream, final int length, final float defaultValue) throws EisExecutionException {
		try {
			return readToFloat(inStream, length);
		}catch(Throwable th) {
			return defaultValue;
		}
	}

	/**
	 * InputStreamから指定長のデータを読み込み、
	 * 文字列変換した数値データをDouble値に変換します。<br>
	 * 
	 * @param inStream 入力する指定のデータが格納されたInputStream型のオブジェクト
	 * @param length 読み込むバイト数
	 * @return RO/DTOオブジェクトに設定可能なDouble単独型変数
	 * @throws EisExecutionException 変換失敗
	 */
	public static double readToDouble(final InputStream inStream, final int length) throws EisExecutionException {
		try {
			byte[] bytes = new byte[length];
			new DataInputStream(inStream).readFully(bytes, 0, length);
			// Double.parseDouble also trims surrounding whitespace.
			return Double.parseDouble(new String(bytes));
		}catch(Throwable th) {
			throw new EisExecutionException(th.getMessage(), th);
		}
	}
	
	public static double readToDouble(final InputStream inStream, final int length, final double defaultValue) throws EisExecutionException {
		try {
			return readToDouble(inStream, length);
		}catch(Throwable th) {
			return defaultValue;
		}
	}

	/**
	 * InputStreamから指定長のデータを読み込み、Stringに変換します。<br>
	 * 
	 * @param inStream 入力する指定のデータが格納されたInputStream型のオブジェクト
	 * @param length 読み込むバイト数
	 * @param encoding 使用するエンコーディング
	 * @return RO/DTOオブジェクトに設定可能なString単独型変数
	 * @throws EisExecutionException 変換失敗
	 */
	public static String readToString(final InputStream inStream, final int length, final String encoding) throws EisExecutionException {
		try {
			byte[] bytes = new byte[length];
			new DataInputStream(inStream).readFully(bytes, 0, length);
			// An unknown encoding is wrapped in EisExecutionException like any other failure.
			return new String(bytes, encoding);
		}catch(Throwable th) {
			throw new EisExecutionException(th.getMessage(), th);
		}
	}
	
	/**
	 * defaultValue comes before encoding; swapping the two String arguments still compiles.
	 */
	public static String readToString(final InputStream inStream, final int length, final String defaultValue, final String encoding) throws EisExecutionException {
		try {
			return readToString(inStream, length, encoding);
		}catch(Throwable th) {
			return defaultValue;
		}
	}
	

	/**
	 * 指定の文字列を固定長のByte配列に変換して出力します。
	 * 　・バイトサイズに満たない場合は、0x00が補填されます。
	 * <br>
	 * 
	 * @param str 入力する指定のデータが格納されたString型のオブジェクト
	 * @param len 出力するバイト数
	 * @param outStream 出力先のOutputStream
	 * @param encoding 使用するエンコーディング
	 * @throws EisExecutionException 変換失敗
	 * @throws UnsupportedEncodingException encoding不備
	 */
	public static void writeStrToBytes(final String str, final int len, final OutputStream outStream, final String encoding) throws EisExecutionException, UnsupportedEncodingException {
		writeStrToBytes(str, len, outStream, FILLER, encoding);
	}
	
	/**
	 * 指定の文字列を固定長のByte配列に変換して出力します。
	 * 　・バイトサイズに満たない場合は、半角スペースが補填されます
	 * <br>
	 * 
	 * @param str 入力する指定のデータが格納されたString型のオブジェクト
	 * @param len 出力するバイト数
	 * @param outStream 出力先のOutputStream
	 * @param encoding 使用するエンコーディング
	 * @throws EisExecutionException 変換失敗
	 * @throws UnsupportedEncodingException encoding不備
	 */
	public static void writeStrToSpBytes(final String str, final int len, final OutputStream outStream, final String encoding) throws EisExecutionException, UnsupportedEncodingException {
		writeStrToBytes(str, len, outStream, WHITESPACE, encoding);
	}
	
	/**
	 * Output is always exactly len bytes. Shorter text is padded with filler; longer text is cut
	 * at len bytes, which can split a multi-byte character. For example, "AB" with len 4 and a
	 * space filler writes 'A', 'B', 0x20, 0x20.
	 */
	private static void writeStrToBytes(final String str, final int len, final OutputStream outStream, final byte filler, final String encoding) throws EisExecutionException, UnsupportedEncodingException {
		byte[] bytes = new byte[len];
		Arrays.fill(bytes, filler);
		// str must not be null. An unknown encoding throws UnsupportedEncodingException unwrapped,
		// because this call is outside the try.
		byte[] strBytes = str.getBytes(encoding);
		System.arraycopy(strBytes, 0, bytes, 0, (strBytes.length <= len ? strBytes.length : len));
		
		try {
			outStream.write(bytes, 0, bytes.length);
		}catch(Exception e) {
			throw new EisExecutionException(e.getMessage(), e);
		}
	}
	
	/**
	 * 数値を指定桁数まで先頭0埋めした文字列に変換し、
	 * そのバイト列を出力します。<br>
	 * @param val 入力する数値
	 * @param length 0埋めする桁数
	 * @param outStream 出力先のOutputStream
	 * @throws EisExecutionException 変換失敗
	 */
	public static void wrtieNumberToBytes(final int val, final int length, final OutputStream outStream) throws EisExecutionException {
		// Writes pass straight through to outStream. The wrapper is not closed, so outStream stays
		// open.
		DataOutputStream out = new DataOutputStream(outStream);
		
		try{
			String valStr = String.valueOf(val);
			int strSize = valStr.length();
			// Pads on the left to length characters, after a minus sign, and a longer value is
			// written in full. For example, 42 with length 5 gives "00042", -42 gives "-0042", and
			// 123456 with length 3 gives "123456".
			int sign = val < 0 ? 1 : 0;
			for (int i = strSize; i < length; i++) {
				valStr = valStr.substring(0, sign) + "0" + valStr.substring(sign);
			}
			
			// Encoded with the platform default charset.
			byte[] bytes = valStr.getBytes();
			out.write(bytes, 0, bytes.length);
			
		}catch(Exception e){
			throw new EisExecutionException(e.getMessage(), e);
		}
	}

}
