package $core$ipworkszip$50$1285;

/**
 * Base of every component: holds the context object handed to the constructor.
 */
public class BaseComponent {

	public Object context;

	public BaseComponent(Object context) {
		this.context = context;
	}

	public void initialize(int flags) {
	}

	/**
	 * Lets other threads run between blocks of work.
	 */
	public void yieldEvents(int flags) throws ArchiveException {
		Thread.yield();
	}
}
