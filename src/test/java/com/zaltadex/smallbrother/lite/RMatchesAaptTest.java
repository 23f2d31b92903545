/*
 * Checks that every resource id in the R.java aapt writes to target equals the id in the
 * hand-written R under src. ids() scans a file with one regex and remembers the last "class X {"
 * it passed, keying each "int name=0x...;" as X/name; for example, a line inside class string
 * becomes string/name. Only aapt's keys are checked, so extra entries in the hand-written R pass.
 */
package com.zaltadex.smallbrother.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

public class RMatchesAaptTest {
	private static final Pattern P = Pattern.compile("class (\\w+) \\{|int (\\w+)=(0x[0-9a-f]+);");

	static Map<String, String> ids(String p) throws Exception {
		Map<String, String> m = new TreeMap<>();
		String type = "";
		Matcher x = P.matcher(Files.readString(Path.of(p)));
		while (x.find()) {
			if (x.group(1) != null) type = x.group(1);
			else m.put(type + "/" + x.group(2), x.group(3));
		}
		return m;
	}

	/** Every resource aapt packed has the id the hand-written R gives it (public.xml pins them all). */
	@Test
	public void handWrittenRHoldsEveryAaptId() throws Exception {
		Map<String, String> aapt = ids("target/R.java");
		Map<String, String> hand = ids("src/main/java/com/zaltadex/smallbrother/lite/R.java");
		// Without this guard, a file the regex fails to match would pass with no comparisons made.
		assertFalse(aapt.isEmpty());
		for (Map.Entry<String, String> e : aapt.entrySet()) assertEquals(e.getKey(), e.getValue(), hand.get(e.getKey()));
	}
}
