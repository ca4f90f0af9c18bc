package bxm.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import bxm.common.util.StringUtils;

/** The split and tokenize rules the configurers rely on to read key=value lines and lists. */
public class StringUtilsTest {

	@Test
	public void splitCutsAtEveryDelimiter() {
		// the configurers keep only lines that split into exactly two parts
		assertArrayEquals(new String[] { "a", "b", "c" }, StringUtils.split("a=b=c", "="));
		assertArrayEquals(new String[] { "k", "" }, StringUtils.split("k=", "="));
		assertArrayEquals(new String[] { "a", "b" }, StringUtils.split("a::b", "::"));
		assertNull(StringUtils.split("flag", "="));
		assertNull(StringUtils.split(null, "="));
	}

	@Test
	public void tokenizeTrimsAndDropsEmptyTokens() {
		// element text of the configuration keeps its line breaks and indentation
		assertArrayEquals(new String[] { "a=1", "b=2" }, StringUtils.tokenizeToStringArray("\n  a=1 \n\n\tb=2\n    ", "\n"));
		// each delimiter character counts alone (LoaderConfigurer's class path)
		assertArrayEquals(new String[] { "/a.jar", "/b.jar", "c" }, StringUtils.tokenizeToStringArray("/a.jar:/b.jar\n c:", "\n:"));
		assertArrayEquals(new String[0], StringUtils.tokenizeToStringArray("  ", ","));
		assertNull(StringUtils.tokenizeToStringArray(null, ","));
		// ApplicationConfigurer's reference applications keep empty tokens
		assertArrayEquals(new String[] { "a", "", "b" }, StringUtils.tokenizeToStringArray("a, ,b ", ",", true, false));
		assertArrayEquals(new String[] { "a ", " b" }, StringUtils.tokenizeToStringArray("a , b", ",", false, true));
	}
}
