package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the local stand-ins (see StubServer): the little JSON the sync protocol needs, read into
 * Map, List, String, Long, Double, Boolean and null, and written back.
 */
final class Json {
	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static Object parse(String text) {
		Json j = new Json(text);
		Object value = j.value();
		j.space();
		if (j.i != text.length()) {
			throw new IllegalArgumentException("trailing text at " + j.i);
		}
		return value;
	}

	private void space() {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
	}

	private char next() {
		space();
		return s.charAt(i);
	}

	private void expect(char c) {
		if (next() != c) {
			throw new IllegalArgumentException("expected " + c + " at " + i);
		}
		i++;
	}

	private Object value() {
		char c = next();
		if (c == '{') {
			Map<String, Object> map = new LinkedHashMap<>();
			i++;
			if (next() == '}') {
				i++;
				return map;
			}
			do {
				String key = string();
				expect(':');
				map.put(key, value());
			} while (comma());
			expect('}');
			return map;
		}
		if (c == '[') {
			List<Object> list = new ArrayList<>();
			i++;
			if (next() == ']') {
				i++;
				return list;
			}
			do {
				list.add(value());
			} while (comma());
			expect(']');
			return list;
		}
		if (c == '"') {
			return string();
		}
		for (String word : new String[] { "true", "false", "null" }) {
			if (s.startsWith(word, i)) {
				i += word.length();
				return word.equals("null") ? null : Boolean.valueOf(word);
			}
		}
		int start = i;
		while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
			i++;
		}
		String number = s.substring(start, i);
		if (number.isEmpty()) {
			throw new IllegalArgumentException("unexpected " + c + " at " + start);
		}
		return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
	}

	private boolean comma() {
		if (next() == ',') {
			i++;
			return true;
		}
		return false;
	}

	private String string() {
		expect('"');
		StringBuilder b = new StringBuilder();
		for (char c; (c = s.charAt(i++)) != '"';) {
			if (c == '\\') {
				c = s.charAt(i++);
				if (c == 'u') {
					c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
					i += 4;
				} else {
					int k = "bfnrt".indexOf(c);
					c = k < 0 ? c : "\b\f\n\r\t".charAt(k);
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	static String write(Object value) {
		StringBuilder b = new StringBuilder();
		write(value, b);
		return b.toString();
	}

	private static void write(Object value, StringBuilder b) {
		if (value instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				b.append(sep);
				write(e.getKey().toString(), b);
				b.append(':');
				write(e.getValue(), b);
				sep = ",";
			}
			b.append('}');
		} else if (value instanceof List) {
			b.append('[');
			String sep = "";
			for (Object o : (List<?>) value) {
				b.append(sep);
				write(o, b);
				sep = ",";
			}
			b.append(']');
		} else if (value instanceof String) {
			b.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					b.append('\\').append(c);
				} else if (c < 0x20) {
					b.append(String.format("\\u%04x", (int) c));
				} else {
					b.append(c);
				}
			}
			b.append('"');
		} else {
			b.append(value);
		}
	}
}
