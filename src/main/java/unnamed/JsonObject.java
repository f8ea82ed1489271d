/*
 * Holds any JSON value in one class, where the field that is set tells the kind: fields for an
 * object, elements for an array, scalar for a string, number or boolean, and none of them for
 * null. Builders such as create, newArray and of make values, and put, add and set wrap their
 * arguments through of. parse runs the nested Parser over the text. toString writes the tree back
 * as compact JSON through write and quote.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A JSON value: object, array, string, number, boolean or null. Objects keep
 * the insertion order of their fields; toString() gives compact JSON.
 */
public final class JsonObject {

	/**
	 * Non-null only for an object; a LinkedHashMap, so fields are written in insertion order.
	 */
	private Map<String, JsonObject> fields;
	private List<JsonObject> elements;
	/**
	 * String, Boolean or Number; also null both for the null value and for objects and arrays.
	 */
	private Object scalar;

	private JsonObject() {
	}

	//--------------------------------------------------------------------------

	/** An empty object. */
	public static JsonObject create() {
		JsonObject json = new JsonObject();
		json.fields = new LinkedHashMap<>();
		return json;
	}

	/** An empty array. */
	public static JsonObject newArray() {
		JsonObject json = new JsonObject();
		json.elements = new ArrayList<>();
		return json;
	}

	/** The null value. */
	public static JsonObject nullValue() {
		return new JsonObject();
	}

	public static JsonObject falseValue() {
		return of(false);
	}

	/** A string, number or boolean; a collection becomes an array. */
	public static JsonObject of(Object value) {
		// A JsonObject is returned as the same instance, so the new parent and any earlier holder
		// share it.
		if (value instanceof JsonObject) return (JsonObject) value;
		// Each item goes through add and so through of again; a list of lists thus becomes nested
		// arrays.
		if (value instanceof Iterable) {
			JsonObject array = newArray();
			for (Object item : (Iterable<?>) value) array.add(item);
			return array;
		}
		JsonObject json = new JsonObject();
		if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) json.scalar = value;
		else json.scalar = value.toString();
		return json;
	}

	/** An array of the given values. */
	public static JsonObject arrayOf(Object... values) {
		JsonObject array = newArray();
		for (Object value : values) array.add(value);
		return array;
	}

	public static JsonObject parse(String text) {
		Parser parser = new Parser(text);
		JsonObject json = parser.value();
		parser.skipSpace();
		if (parser.pos < text.length()) throw parser.error("Unexpected text");
		return json;
	}

	//--------------------------------------------------------------------------

	public JsonObject put(String name, Object value) {
		// Only valid on an object; on any other kind fields is null and the call throws
		// NullPointerException.
		fields.put(name, of(value));
		return this;
	}

	public JsonObject add(Object value) {
		elements.add(of(value));
		return this;
	}

	public JsonObject set(int index, Object value) {
		elements.set(index, of(value));
		return this;
	}

	/** Adds the fields of an object, or the elements of an array, to this one. */
	public JsonObject merge(JsonObject other) {
		// Child values are shared, not copied; a field of the same name is replaced.
		if (other.fields != null) fields.putAll(other.fields);
		else if (other.elements != null) elements.addAll(other.elements);
		return this;
	}

	/** The named field, or null when this is not an object or has no such field. */
	public JsonObject get(String name) {
		return fields != null ? fields.get(name) : null;
	}

	public JsonObject get(int index) {
		return elements.get(index);
	}

	public Map<String, JsonObject> fields() {
		return fields != null ? fields : Collections.<String, JsonObject>emptyMap();
	}

	public List<JsonObject> elements() {
		return elements != null ? elements : Collections.<JsonObject>emptyList();
	}

	/** The text of a string, number or boolean; null for anything else. */
	public String asString() {
		return scalar != null ? scalar.toString() : null;
	}

	public int asInt() {
		// A double is truncated, so 2.7 gives 2; a missing scalar reaches parseInt as null and
		// throws NumberFormatException.
		return scalar instanceof Number ? ((Number) scalar).intValue() : Integer.parseInt(asString());
	}

	public boolean asBoolean() {
		// A string gives true only for "true" in any case; null and any other text give false.
		return scalar instanceof Boolean ? (Boolean) scalar : Boolean.parseBoolean(asString());
	}

	public boolean isNull() {
		return fields == null && elements == null && scalar == null;
	}

	public boolean isString() {
		return scalar instanceof String;
	}

	//--------------------------------------------------------------------------

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		write(out);
		return out.toString();
	}

	private void write(StringBuilder out) {
		if (fields != null) {
			out.append('{');
			String separator = "";
			for (Map.Entry<String, JsonObject> field : fields.entrySet()) {
				out.append(separator);
				quote(out, field.getKey());
				out.append(':');
				field.getValue().write(out);
				separator = ",";
			}
			out.append('}');
		} else if (elements != null) {
			out.append('[');
			for (int i = 0; i < elements.size(); i++) {
				if (i > 0) out.append(',');
				elements.get(i).write(out);
			}
			out.append(']');
		} else if (scalar instanceof String) {
			quote(out, (String) scalar);
		} else if (scalar instanceof Double || scalar instanceof Float) {
			double number = ((Number) scalar).doubleValue();
			out.append(Double.isFinite(number) ? String.valueOf(scalar) : "null");
		} else {
			// Integers, longs and booleans print as they are; a null scalar appends the text null.
			out.append(scalar);
		}
	}

	private static void quote(StringBuilder out, String text) {
		out.append('"');
		for (char c : text.toCharArray()) {
			switch (c) {
				case '"': out.append("\\\""); break;
				case '\\': out.append("\\\\"); break;
				case '\n': out.append("\\n"); break;
				case '\r': out.append("\\r"); break;
				case '\t': out.append("\\t"); break;
				default:
					if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
					else out.append(c);
			}
		}
		out.append('"');
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof JsonObject)) return false;
		JsonObject that = (JsonObject) other;
		// Numbers compare by double value, so Integer 1, Long 1 and Double 1.0 are equal.
		if (scalar instanceof Number && that.scalar instanceof Number)
			return ((Number) scalar).doubleValue() == ((Number) that.scalar).doubleValue();
		return Objects.equals(fields, that.fields) && Objects.equals(elements, that.elements) && Objects.equals(scalar, that.scalar);
	}

	@Override
	public int hashCode() {
		// Hashes the double value, keeping equal numbers of different types in the same hash
		// bucket.
		if (scalar instanceof Number) return Double.hashCode(((Number) scalar).doubleValue());
		return Objects.hash(fields, elements, scalar);
	}

	//--------------------------------------------------------------------------

	/** Recursive descent parser for JSON text. */
	private static final class Parser {
		private final String text;
		private int pos;

		Parser(String text) {
			this.text = text;
		}

		/**
		 * Dispatches on the first character after the whitespace; anything that is not a brace,
		 * bracket, quote or keyword is read as a number.
		 */
		JsonObject value() {
			skipSpace();
			if (pos >= text.length()) throw error("Unexpected end");
			char c = text.charAt(pos);
			if (c == '{') {
				JsonObject object = create();
				pos++;
				skipSpace();
				if (consume('}')) return object;
				do {
					skipSpace();
					String name = string();
					skipSpace();
					expect(':');
					// A repeated name replaces the earlier value but keeps its first position.
					object.fields.put(name, value());
					skipSpace();
				} while (consume(','));
				expect('}');
				return object;
			} else if (c == '[') {
				JsonObject array = newArray();
				pos++;
				skipSpace();
				if (consume(']')) return array;
				do {
					array.elements.add(value());
					skipSpace();
				} while (consume(','));
				expect(']');
				return array;
			} else if (c == '"') {
				return of(string());
			} else if (text.startsWith("true", pos)) {
				pos += 4;
				return of(true);
			} else if (text.startsWith("false", pos)) {
				pos += 5;
				return of(false);
			} else if (text.startsWith("null", pos)) {
				pos += 4;
				return nullValue();
			}
			int start = pos;
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
			String number = text.substring(start, pos);
			try {
				// Whole numbers are read as long; 42 is narrowed to Integer, and 3000000000 stays
				// Long because the int cast changes it.
				if (number.matches("-?\\d+")) {
					long value = Long.parseLong(number);
					// The Object casts stop the conditional from promoting the int branch back to
					// long.
					return of(value == (int) value ? (Object) (int) value : (Object) value);
				}
				return of(Double.parseDouble(number));
			} catch (NumberFormatException e) {
				// An empty number text, where the value starts with an unexpected character such
				// as x, also ends here.
				throw error("Invalid value");
			}
		}

		String string() {
			expect('"');
			StringBuilder out = new StringBuilder();
			while (true) {
				if (pos >= text.length()) throw error("Unterminated string");
				char c = text.charAt(pos++);
				if (c == '"') return out.toString();
				if (c != '\\') {
					out.append(c);
					continue;
				}
				char e = text.charAt(pos++);
				switch (e) {
					case 'n': out.append('\n'); break;
					case 'r': out.append('\r'); break;
					case 't': out.append('\t'); break;
					case 'b': out.append('\b'); break;
					case 'f': out.append('\f'); break;
					case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
					// Covers \", \\ and \/, which stand for the character itself.
					default: out.append(e);
				}
			}
		}

		void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
		}

		boolean consume(char c) {
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		void expect(char c) {
			if (!consume(c)) throw error("Expected '" + c + "'");
		}

		IllegalArgumentException error(String message) {
			// Only builds the exception; callers write throw error(...). For "1 2", parse reports
			// Unexpected text at 2.
			return new IllegalArgumentException(message + " at " + pos + " in JSON text");
		}
	}
}
