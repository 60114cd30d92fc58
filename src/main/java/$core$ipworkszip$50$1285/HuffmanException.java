/*
 * An IOException subclass with an optional message and no other state.
 */
package $core$ipworkszip$50$1285;

import java.io.IOException;

public class HuffmanException extends IOException {
	public HuffmanException(String message) {
		super(message);
	}

	public HuffmanException() {
	}
}
