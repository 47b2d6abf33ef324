package unnamed;

public final class ScriptAction {
	int stringIndex;
	int paramB;
	int originX;
	int ownerId;
	int kindFlag;
	public boolean done;
	public boolean selfTargeted;
	int targetId;
	int targetRef;
	int extraRef;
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

	public final void readFrom(byte[] bytes, int offset) {
		this.type = bytes[offset];
		this.originX = bytes[offset + 1];
		this.ownerId = bytes[offset + 2];
		this.kindFlag = bytes[offset + 3];
		this.done = bytes[offset + 4] != 0;

		this.params = new int[8];
		for (int i = 0; i < this.params.length; ++i) {
			this.params[i] = bytes[offset + 5 + i];
		}

		this.stringIndex = this.params[3];
		if (this.stringIndex < 29) {
			ResourceLoader.instance.load("/res/string.bin", 6);
			String[][] table = ResourceLoader.loadStringTable();
			this.title = table[this.stringIndex][0];
			this.label = table[this.stringIndex][1];
		} else {
			ResourceLoader.instance.load("/res/string.bin", 11);
			String[][] table = ResourceLoader.loadStringTable();
			this.title = table[this.stringIndex - 29][0];
			this.label = table[this.stringIndex - 29][1];
		}

		this.paramB = this.params[4];
		this.targetId = this.params[5];
		this.targetRef = this.params[6];
		this.extraRef = this.params[7];
		if (this.targetRef == 0) {
			this.selfTargeted = true;
			this.targetId = this.originX;
			this.targetRef = this.ownerId;
			this.extraRef = this.kindFlag;
		}
		this.applyParams(null);

		if (this.targetId == this.originX && this.originX == GameScene.taskId) {
			Enemy enemy = (Enemy) Actor.player.stage.getSprite(this.targetRef);
			enemy.alerted = true;
		}

	}

	public ScriptAction() {
	}

	public ScriptAction(int type, String[] strings, int[] params, int originX, Enemy enemy) {
		this.type = type;
		this.originX = originX;
		this.ownerId = enemy.slot;
		this.kindFlag = enemy.getTrack().currentIndex;
		this.title = strings[1];
		this.label = strings[0];
		this.params = params;
		this.stringIndex = this.params[3];
		this.paramB = this.params[4];
		this.targetId = this.params[5];
		this.targetRef = this.params[6];
		this.extraRef = this.params[7];
		if (this.targetRef == 0) {
			this.selfTargeted = true;
			this.targetId = this.originX;
			this.targetRef = this.ownerId;
			this.extraRef = this.kindFlag;
		}
		this.applyParams(enemy);

		if (this.targetId == GameScene.taskId) {
			Enemy target = (Enemy) enemy.stage.getSprite(this.targetRef);
			target.alerted = true;
		}

	}

	private void applyParams(Enemy owner) {
		switch (this.type) {
		case 0:
			this.slotKind = this.params[0];
			this.slotIndex = this.params[1];
			this.limit = this.params[2];
			int itemCount = Actor.player.countItemsInBag(this.slotKind, this.slotIndex);
			if (itemCount < this.limit) {
				this.resultCount = itemCount;
				break;
			} else {
				this.done = true;
				this.resultCount = this.limit;
				if (this.targetId == GameScene.taskId) {
					Enemy enemy = (Enemy) Actor.player.stage.getSprite(this.targetRef);
					enemy.aggressive = true;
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
			if (this.targetId == GameScene.taskId) {
				Enemy enemy = (Enemy) Actor.player.stage.getSprite(this.targetRef);
				enemy.aggressive = true;
			}
		}

	}

	public final boolean tryTrigger(Actor other) {
		if (this.isTimed()) {
			if (other.typeId == this.enemyType) {
				this.counter++;
				if (this.counter > this.counterMax) {
					this.counter = this.counterMax;
				}

				if (this.counter == this.counterMax) {
					this.done = true;
					Actor.player.updateSlotsFor(GameScene.taskId);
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

	public final boolean isPassive() {
		return this.type == 0;
	}

	public final boolean isTimed() {
		return this.type == 3;
	}
}
