/*
 * Base for a thread that repeats onStep, onAfterStep and a sleep of sleepMillis while
 * shouldContinue is true. Subclasses keep a shared worker slot through getWorker and setWorker.
 * When the slot is empty, run registers this thread and loops; otherwise it only interrupts the
 * registered worker and returns. An InterruptedException just sets the interrupted flag and the
 * loop goes on. Any other exception ends the loop.
 */
package com.gi.playinglibrary.core.thread;

public abstract class LoopThread extends Thread {

	protected int sleepMillis;

	protected boolean interrupted;

	public boolean hasWorker() {
		return getWorker() != null;
	}

	public void setRunning(boolean running) {
		if (!running) {
			setWorker(null);
		} else {
			setWorker(this);
		}
	}

	public void setInterrupted(boolean interrupted) {
		this.interrupted = interrupted;
	}

	public void interruptWorker() {
		Thread worker = getWorker();
		if (worker != null && worker.isAlive()) {
			worker.interrupt();
		}
	}

	@Override
	public void run() {
		super.run();
		onStart();
		boolean error = false;
		if (!hasWorker()) {
			setRunning(true);
			while (shouldContinue() && !error) {
				try {
					onStep();
					onAfterStep();
					sleep(sleepMillis);
				} catch (InterruptedException e) {
					setInterrupted(true);
				} catch (Exception e) {
					e.printStackTrace();
					error = true;
				}

			}
			// Clearing the slot lets a later thread run its own loop.
			setRunning(false);
		} else {
			interruptWorker();
		}
	}

	public abstract void onStart();

	public abstract void onAfterStep();

	public abstract void onStep();

	public abstract Thread getWorker();

	public abstract void setWorker(Thread worker);

	public abstract boolean shouldContinue();

}
