package $core$ipworkszip$50$1285;

/**
 * '*' matches any run of characters and '?' any one; other characters match themselves.
 */
public class WildcardMatcher {

	/**
	 * On a mismatch, the last '*' takes one more character and matching resumes after it, so no
	 * earlier '*' needs to be retried.
	 */
	public static boolean matches(String name, String pattern) {
		int n = 0, p = 0, star = -1, starN = 0;
		while (n < name.length()) {
			char c = p < pattern.length() ? pattern.charAt(p) : 0;
			if (c == '*') {
				star = p++;
				starN = n;
			}
			else if (p < pattern.length() && (c == '?' || c == name.charAt(n))) {
				p++;
				n++;
			}
			else if (star >= 0) {
				p = star + 1;
				n = ++starN;
			}
			else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}
}
