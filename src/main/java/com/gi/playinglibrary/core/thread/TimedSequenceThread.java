package com.gi.playinglibrary.core.thread;

import com.gi.playinglibrary.core.model.WeightedItem;
import com.gi.playinglibrary.core.sound.SoundManager;

import java.util.List;

public class TimedSequenceThread extends LoopThread {

	/**
	 * Worker and saved lists are static, so they are shared by all instances. onStep loads
	 * whatever the last onStart saved.
	 */
	private static Thread worker = null;

	private static List<Integer> savedIndexes = null;
	private static List<WeightedItem> savedItems = null;

	private List<Integer> indexes;
	private List<WeightedItem> items;

	private String[] names;

	private boolean cancelled;

	/**
	 * True until the sequence has played, so the loop runs its first pass.
	 */
	private boolean running = true;

	private SoundManager player;

	@Override
	public boolean shouldContinue() {
		return running && !cancelled;
	}

	@Override
	public Thread getWorker() {
		return worker;
	}

	@Override
	public void setWorker(Thread worker) {
		TimedSequenceThread.worker = worker;
	}

	@Override
	public void onAfterStep() {
		// The shared worker stays registered while the sequence plays, so a later run interrupts
		// it; LoopThread.run clears it when the loop ends.
		if (items != null) {
			try {
				if (items != null && items.size() > 0) {
					int size = items.size();
					long from = 0;
					long to = 0;
					for (int i = 0; i < size && !cancelled; i++) {
						WeightedItem item = items.get(i);
						String name = item.getValue();
						if (name != null) {
							// Returns -1 when the name is not in names, and that value is passed
							// on as is.
							int order = indexOfName(name);
							// Weights are seconds from the start of the sequence, and each entry
							// sleeps the difference. For example, weights 0.5 then 1.2 sleep 500
							// ms, then 700 ms. A weight below the previous one gives a negative
							// sleep, which throws and is swallowed, so that sound plays at once.
							to = (long) (item.getWeight() * 1000);
							long diff = to - from;
							try {
								// An interruption ends the sequence through the catch below.
								sleep(diff);
							} catch (IllegalArgumentException e) {
							}
							if (!cancelled) {
								player.playAnimationSound(order, 0L);
							}
							from = to;
						} else {
							// An entry without a name restarts the timing from zero
							from = 0;
						}
					}
				}
				running = false;
			} catch (InterruptedException e) {
				running = false;
			} catch (Exception e) {
				e.printStackTrace();
				// An unexpected error ends the loop instead of replaying a sequence that fails again.
				running = false;
			}
		} else {
			running = false;
		}
	}

	@Override
	public void onStep() {
		indexes = savedIndexes;
		items = savedItems;
	}

	@Override
	public void onStart() {
		savedIndexes = indexes;
		savedItems = items;
	}

	@Override
	public boolean isInterrupted() {
		// Reports the cancelled flag instead of the thread's interrupt status.
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
	}

	private int indexOfName(String name) {
		int res = -1;
		if (name != null) {
			int count = 0;
			int size = names.length;
			boolean found = false;
			while (count < size && !found) {
				if (names[count].equals(name)) {
					found = true;
					res = count;
				}
				count++;
			}
		}
		return res;
	}

}
