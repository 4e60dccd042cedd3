/*
 * The rules that decide what the app opens, loads and shares: internal cleans an address on
 * Brand.HOST to its https form, or refuses it with null; the others build on it.
 */
package com.midalio.ymenterprise;

import java.net.URI;
import java.net.URISyntaxException;

final class Policy {
	private Policy() {}

	/**
	 * http becomes https, the host is lower-cased, the scheme's default port dropped and an empty
	 * path made "/"; an address that is already clean comes back string-equal.
	 */
	static String internal(String address) {
		if (address == null) return null;
		try {
			URI u = new URI(address);
			String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
			boolean secure = scheme.equals("https");
			if (!secure && !scheme.equals("http") || u.getHost() == null || u.getRawUserInfo() != null) return null;
			if (!Brand.HOST.equals(u.getHost().toLowerCase())) return null;
			if (u.getPort() != -1 && u.getPort() != (secure ? 443 : 80)) return null;
			String path = u.getRawPath() == null || u.getRawPath().isEmpty() ? "/" : u.getRawPath();
			return "https://" + Brand.HOST + path + (u.getRawQuery() == null ? "" : "?" + u.getRawQuery())
				+ (u.getRawFragment() == null ? "" : "#" + u.getRawFragment());
		} catch (URISyntaxException bad) { return null; }
	}

	/**
	 * The studio's consult section; a cleaned address holds at most one '#'.
	 */
	static boolean partner(String address) {
		String clean = internal(address);
		return clean != null && clean.endsWith("#consult");
	}

	static String shareable(String route) {
		String clean = internal(route);
		if (clean == null) return "https://studio.example/";
		return clean.contains("#") ? clean.substring(0,clean.indexOf('#')) : clean;
	}

	static boolean contact(String address) { return address != null && address.matches("(tel|mailto):.+"); }

	/**
	 * Internal requests load; others only in a subframe of a partner page, and only over https.
	 */
	static boolean request(String url, boolean mainFrame, boolean partner) {
		return internal(url) != null || !mainFrame && partner && url != null && url.startsWith("https:");
	}
}
