/*
 * An IOException with a message; StreamCipher.readHeader throws it on a failed password check.
 */
package $core$ipworkszip$50$1285;

import java.io.IOException;

public class UserMessageException extends IOException {
	public UserMessageException(String message) {
		super(message);
	}

	public UserMessageException() {
	}
}
