/*
 * Holds one quest objective, built either from a packed byte record or from script data plus the
 * Enemy giving it. Both paths fill the same fields and send the report back to the giver when
 * reportSlot is 0. applyParams then unpacks the params by type: type 0 compares owned items with a
 * limit, 1 waits for one slot on one task, 3 counts Actors of an enemy type, and 4 completes at
 * once. tryTrigger later advances types 1 and 3.
 */
package unnamed;

public final class ScriptAction {
	int questId;
	int mapTask;
	int giverTask;
	int giverSlot;
	int giverScript;
	public boolean done;
	public boolean selfTargeted;
	int reportTask;
	int reportSlot;
	int reportScript;
	private int killTask;
	private int killSlot;
	private int heroScript;
	int slotKind;
	int slotIndex;
	int limit;
	int resultCount;
	int counter;
	int counterMax;
	private int enemyType;
	int type;
	int[] params;
	String label;
	String title;

	/**
	 * Record: type, giver task, slot and script, a done byte, then eight params, all as signed
	 * bytes. params[3] to [7] hold questId, mapTask and the report task, slot and script.
	 */
	public final void readFrom(byte[] bytes, int offset) {
		this.type = bytes[offset];
		this.giverTask = bytes[offset + 1];
		this.giverSlot = bytes[offset + 2];
		this.giverScript = bytes[offset + 3];
		this.done = bytes[offset + 4] != 0;

		this.params = new int[8];
		for (int i = 0; i < this.params.length; ++i) {
			this.params[i] = bytes[offset + 5 + i];
		}

		this.questId = this.params[3];
		// Ids below 29 index table 6; the rest index table 11 from zero, so questId 30 reads its
		// row 1.
		if (this.questId < 29) {
			ResourceLoader.instance.load("/res/string.bin", 6);
			String[][] table = ResourceLoader.loadStringTable();
			this.title = table[this.questId][0];
			this.label = table[this.questId][1];
		} else {
			ResourceLoader.instance.load("/res/string.bin", 11);
			String[][] table = ResourceLoader.loadStringTable();
			this.title = table[this.questId - 29][0];
			this.label = table[this.questId - 29][1];
		}

		this.mapTask = this.params[4];
		this.reportTask = this.params[5];
		this.reportSlot = this.params[6];
		this.reportScript = this.params[7];
		// A zero report slot makes the giver's task, slot and script the report target.
		if (this.reportSlot == 0) {
			this.selfTargeted = true;
			this.reportTask = this.giverTask;
			this.reportSlot = this.giverSlot;
			this.reportScript = this.giverScript;
		}
		this.applyParams(null);

		// The sprite is fetched from the player's current stage, so it is marked only when giver
		// and report both sit on the loaded task.
		if (this.reportTask == this.giverTask && this.giverTask == GameScene.taskId) {
			Enemy enemy = (Enemy) Actor.player.stage.getSprite(this.reportSlot);
			enemy.hasQuest = true;
		}

	}

	public ScriptAction() {
	}

	public ScriptAction(int type, String[] strings, int[] params, int giverTask, Enemy enemy) {
		this.type = type;
		this.giverTask = giverTask;
		this.giverSlot = enemy.slot;
		this.giverScript = enemy.getTrack().currentIndex;
		this.title = strings[1];
		this.label = strings[0];
		this.params = params;
		this.questId = this.params[3];
		this.mapTask = this.params[4];
		this.reportTask = this.params[5];
		this.reportSlot = this.params[6];
		this.reportScript = this.params[7];
		if (this.reportSlot == 0) {
			this.selfTargeted = true;
			this.reportTask = this.giverTask;
			this.reportSlot = this.giverSlot;
			this.reportScript = this.giverScript;
		}
		this.applyParams(enemy);

		if (this.reportTask == GameScene.taskId) {
			Enemy target = (Enemy) enemy.stage.getSprite(this.reportSlot);
			target.hasQuest = true;
		}

	}

	/**
	 * Type 0 example: limit 5 with 7 owned sets resultCount 5 and done; with 3 owned, resultCount
	 * is 3. Types 0 and 4 flag the report sprite questDone only when it is on the current task.
	 */
	private void applyParams(Enemy owner) {
		switch (this.type) {
		case 0:
			this.slotKind = this.params[0];
			this.slotIndex = this.params[1];
			this.limit = this.params[2];
			int itemCount = Actor.player.countItemsOwned(this.slotKind, this.slotIndex);
			if (itemCount < this.limit) {
				this.resultCount = itemCount;
				break;
			} else {
				this.done = true;
				this.resultCount = this.limit;
				if (this.reportTask == GameScene.taskId) {
					Enemy enemy = (Enemy) Actor.player.stage.getSprite(this.reportSlot);
					enemy.questDone = true;
				}
			}
			break;
		case 1:
			this.killTask = this.params[0];
			this.killSlot = this.params[1];
			this.heroScript = this.params[2];
			break;
		case 2:
		default:
			break;
		case 3:
			this.counter = this.params[0];
			this.counterMax = this.params[1];
			this.enemyType = this.params[2];
			break;
		case 4:
			if (owner != null) {
				owner.clearFlags();
			}

			this.done = true;
			if (this.reportTask == GameScene.taskId) {
				Enemy enemy = (Enemy) Actor.player.stage.getSprite(this.reportSlot);
				enemy.questDone = true;
			}
		}

	}

	/**
	 * Returns true when other counts toward this objective. Type 1 fires for the Actor in killSlot
	 * on killTask while GameScene.canShowTask() holds; it requests a reset and passes heroScript
	 * to GameScene.
	 */
	public final boolean tryTrigger(Actor other) {
		if (this.isKillCountQuest()) {
			if (other.typeId == this.enemyType) {
				this.counter++;
				// The counter stays at counterMax, so each later match marks done and refreshes
				// quest actors again.
				if (this.counter > this.counterMax) {
					this.counter = this.counterMax;
				}

				if (this.counter == this.counterMax) {
					this.done = true;
					Actor.player.updateQuestActors(GameScene.taskId);
				}

				return true;
			}
		} else {
			if (this.type == 1 && this.killTask == GameScene.taskId && other.slot == this.killSlot && GameScene.canShowTask()) {
				GameScene.pendingReset = true;
				this.done = true;
				GameScene.heroScript = this.heroScript;
				return true;
			}
		}

		return false;
	}

	public final boolean isCollectQuest() {
		return this.type == 0;
	}

	public final boolean isKillCountQuest() {
		return this.type == 3;
	}
}
