/*
 * Checks that escaping turns listed characters into lowercase percent-hex and keeps letters.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EscaperTest {

	@Test
	public void escapesListedCharactersAsLowercaseHexAndPassesOthers() {
		assertEquals("a%20b%7bc%7d%3a%2f%24z", Escaper.escape("a b{c}:/$z"));
	}
}
