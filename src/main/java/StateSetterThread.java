/**
 * Helper thread whose run sets its config's state to 0, which ends configure's wait.
 */
final class StateSetterThread extends Thread {
	private StartupConfig config;

	StateSetterThread(StartupConfig config) {
		this.config = config;
	}

	public final void run() {
		Object echo = null;
		config.setState((byte) 0);
	}
}
