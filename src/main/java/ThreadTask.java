/*
 * Runs the wrapped thread's run body on the timer's own thread at each firing, without starting
 * the wrapped thread.
 */
import java.util.TimerTask;

public final class ThreadTask extends TimerTask {
	private Thread thread;

	public ThreadTask(Thread thread) {
		this.thread = thread;
	}

	public final void run() {
		thread.run();
	}
}
