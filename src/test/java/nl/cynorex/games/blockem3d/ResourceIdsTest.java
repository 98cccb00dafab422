/*
 * Reads aapt's R.txt lines of the form 'int type name value' and compares each value with the same
 * field of R's nested class.
 */
package nl.cynorex.games.blockem3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

/** Every resource aapt packaged keeps the id that the committed R.java gives it. */
public class ResourceIdsTest {

	@Test
	public void packagedIdsMatchTheCommittedR() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("target/aapt/R.txt"));
		int checked = 0;
		for (String line : lines) {
			String[] f = line.split(" ");
			// Skips int[] arrays and styleable indexes. Long.decode reads the 0x prefix.
			if (!f[0].equals("int") || f[1].equals("styleable")) continue;
			Class<?> type = Class.forName(R.class.getName() + "$" + f[1]);
			assertEquals(line, (int) Long.decode(f[3]).longValue(), type.getField(f[2]).getInt(null));
			checked++;
		}
		assertTrue(checked > 300);
	}
}
