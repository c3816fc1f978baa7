/*
 * Semaphore carrying a usage count that starts at one when built and is changed by inc and dec.
 */
package MitaRex.CtreeDb;

import java.util.concurrent.Semaphore;

class FDBSemaphore extends Semaphore {
	private static final long serialVersionUID = 6588811574999005176L;
	private int usage = 0;
	FDBSemaphore(int number ) {
		super(number);
		usage = 1;
	}
	void inc() { ++usage; }
	void dec() {--usage; }
	int getUsageCount() { return usage; }
}
