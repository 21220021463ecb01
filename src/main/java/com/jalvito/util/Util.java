/*
 * Keeps a static flag for the two-pane layout, tells whether a user token is stored, and decodes
 * HTML character references in one left-to-right pass.
 */
package com.jalvito.util;

public class Util {

	private static boolean ifXlarge = false;

	/**
	 * True when the last layout inflated by the start or main screen had the two-pane
	 * (xlarge) variant.
	 */
	public static boolean isIfXlarge() {
		return ifXlarge;
	}

	public static void setIfXlarge(boolean xlarge) {
		ifXlarge = xlarge;
	}

	/**
	 * A user is signed in while a user token is stored. Logout stores an empty one.
	 */
	public static boolean isLogged() {
		return PreferencesUtil.getString(PreferencesUtil.USER_TOKEN).length() > 0;
	}

	/**
	 * Decodes HTML character references (&amp;amp; &amp;lt; &amp;gt; &amp;quot; &amp;apos;
	 * &amp;nbsp; and numeric ones) and leaves everything else as it is, tags, whitespace and JSON
	 * syntax included, since whole JSON bodies pass through here. An unknown reference stays.
	 */
	public static String getStringFromHtml(String html) {
		if (html == null)
			return null;
		StringBuilder sb = new StringBuilder(html.length());
		int i = 0;
		while (i < html.length()) {
			char c = html.charAt(i);
			// A reference runs from '&' to the next ';'; it is tried only when the name is
			// non-empty and the span is under 12 characters, otherwise the '&' is copied as text.
			int end = c == '&' ? html.indexOf(';', i) : -1;
			String decoded = end > i + 1 && end - i < 12 ? decodeEntity(html.substring(i + 1, end)) : null;
			if (decoded != null) {
				sb.append(decoded);
				// Decoded text is never read again: "&amp;lt;" becomes "&lt;", not "<".
				i = end + 1;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static String decodeEntity(String name) {
		if (name.equals("amp"))
			return "&";
		if (name.equals("lt"))
			return "<";
		if (name.equals("gt"))
			return ">";
		if (name.equals("quot"))
			return "\"";
		if (name.equals("apos"))
			return "'";
		if (name.equals("nbsp"))
			return "\u00a0";
		if (name.startsWith("#")) {
			try {
				int code = name.startsWith("#x") || name.startsWith("#X")
						? Integer.parseInt(name.substring(2), 16)
						: Integer.parseInt(name.substring(1));
				return new String(Character.toChars(code));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		return null;
	}
}
