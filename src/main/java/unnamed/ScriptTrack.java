/*
 * Holds the command scripts for one actor slot and steps through the one at currentIndex. advance
 * runs commands in order until one returns false, resumes from the saved count on the next call,
 * and rewinds a repeating script once it completes.
 */
package unnamed;

import java.io.DataInputStream;

public final class ScriptTrack {
	int currentIndex;
	ScriptReader[] scripts;
	int slot;

	public ScriptTrack(DataInputStream stream, TaskScript taskScript) {
		this.read(stream, taskScript);
	}

	/**
	 * Returns true when the script has completed. An index past the end is pinned to the last
	 * script, and a null entry returns false.
	 */
	public final boolean advance(ActorHolder holder) {
		if (this.currentIndex >= this.scripts.length) {
			this.currentIndex = this.scripts.length - 1;
		}

		if (this.scripts[this.currentIndex] == null) {
			return false;
		} else {
			ScriptReader current = this.scripts[this.currentIndex];
			int taskCount = current.tasks.size();
			int step = current.count;
			boolean finished;
			// run commands until one is still pending or a skip is requested
			while (true) {
				if (step < taskCount && current.count < taskCount) {
					// Whichever track sees the static flag first clears it. Either flag ends the
					// script without running its remaining commands.
					if (ScriptReader.endNextRequested) {
						ScriptReader.endNextRequested = false;
						current.count = taskCount;
						finished = true;
						break;
					}
					if (current.endRequested) {
						current.endRequested = false;
						current.count = taskCount;
						finished = true;
						break;
					}
					Command command = (Command) current.tasks.elementAt(step);
					if (command.execute(current.taskScript, holder)) {
						step++;
						current.count++;
						continue;
					}
				}
				finished = current.count >= taskCount;
				break;
			}

			if (finished) {
				if (this.scripts[this.currentIndex].repeats) {
					ScriptReader scriptReader = this.scripts[this.currentIndex];
					scriptReader.count = 0;
					int size = scriptReader.tasks.size();

					// ConditionGroup commands hold their own progress, which is cleared here so
					// the next pass starts them afresh.
					for (int i = 0; i < size; ++i) {
						Command task = (Command) scriptReader.tasks.elementAt(i);
						if (task instanceof ConditionGroup) {
							ConditionGroup group = (ConditionGroup) task;
							group.started = false;
							group.index = 0;
						}
					}

					 return true;
				} 

				 return true;
			} else {
				 return false;
			}
		}
	}

	private void read(DataInputStream stream, TaskScript taskScript) {
		try {
			// Layout: one skipped byte, the slot, the script count, then the scripts. A read error
			// is printed and leaves unread entries null.
			stream.readByte();
			this.slot = stream.readByte();
			byte scriptCount = stream.readByte();
			this.scripts = new ScriptReader[scriptCount];

			for (int i = 0; i < scriptCount; ++i) {
				this.scripts[i] = new ScriptReader(taskScript, stream);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
