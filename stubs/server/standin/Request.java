// Stand-in game server: one HTTP request as the routes read it.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Request {
	public final String method, host, path;
	public final byte[] body;
	public final Map<String, String> query, form;

	Request(String method, String host, String path, String rawQuery, String contentType, byte[] body) {
		this.method = method;
		this.host = host;
		this.path = path;
		this.body = body;
		this.query = parse(rawQuery);
		boolean urlencoded = contentType == null || contentType.startsWith("application/x-www-form-urlencoded");
		this.form = urlencoded && body.length > 0 ? parse(new String(body, StandardCharsets.UTF_8)) : new LinkedHashMap<String, String>();
	}

	/** the named query parameter, else the form field; null if absent */
	public String param(String name) {
		String v = query.get(name);
		return v != null ? v : form.get(name);
	}

	public int intParam(String name, int def) {
		try {
			return Integer.parseInt(param(name).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static Map<String, String> parse(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		if (s == null || s.isEmpty()) return m;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			try {
				m.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
			} catch (Exception e) {
				m.put(k, v);
			}
		}
		return m;
	}

	@Override
	public String toString() {
		return method + " " + host + path + " " + query + (form.isEmpty() ? "" : " " + form);
	}
}
