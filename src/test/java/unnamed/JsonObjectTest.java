/*
 * Parses a JSON text and prints it back unchanged, so key order, nesting, escapes and null all
 * survive. The reparsed object is equal to the first, and a key with no value is refused with
 * IllegalArgumentException.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JsonObjectTest {

	@Test
	void parseAndPrintRoundTripKeepsOrderAndNesting() {
		String text = "{\"z\":1,\"a\":[true,null,\"x\\\"y\",{\"b\":2.5}],\"m\":{}}";
		JsonObject json = JsonObject.parse(text);
		assertEquals(text, json.toString());
		assertEquals("x\"y", json.get("a").get(2).asString());
		assertTrue(json.get("a").get(1).isNull());
		assertEquals(json, JsonObject.parse(json.toString()));
		assertThrows(IllegalArgumentException.class, () -> JsonObject.parse("{\"a\":}"));
	}
}
