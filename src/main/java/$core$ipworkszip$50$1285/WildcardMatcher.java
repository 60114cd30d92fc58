package $core$ipworkszip$50$1285;

/**
 * '*' matches any run of characters and '?' any one; other characters match themselves.
 */
public class WildcardMatcher {

	public static boolean matches(String name, String pattern) {
		return matches(name, 0, pattern, 0);
	}

	private static boolean matches(String name, int n, String pattern, int p) {
		for (; p < pattern.length(); p++, n++) {
			char c = pattern.charAt(p);
			if (c == '*') {
				for (int i = name.length(); i >= n; i--) {
					if (matches(name, i, pattern, p + 1)) {
						return true;
					}
				}
				return false;
			}
			if (n >= name.length() || (c != '?' && c != name.charAt(n))) {
				return false;
			}
		}
		return n == name.length();
	}
}
