/*
 * Runs the commands of a task script: most public methods carry out one command and return true
 * once it has finished, or false when the script must call it again on a later frame. Commands
 * that span several frames keep their progress in the ScriptCommand passed in: started marks that
 * the first call has happened, count is a frame countdown, and target or source holds the actor
 * being driven. They share static scene flags with GameScene, DrawUtil and Clock, such as
 * actorsFrozen, paused and the dialog flags. The constructor loads one ScriptTrack per actor for
 * the task. saveActorEntries and restoreActorEntries keep each track's currentIndex per scene in
 * savedStates, so script progress survives a scene switch.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class TaskScript {

	/**
	 * Once this is true, the next call of startDialog or startMenuDialog closes the dialog and
	 * finishes; runStateCommand type 8 also clears it.
	 */
	public static boolean dialogOpen;
	/**
	 * Holds at most one FrameTable per scene id, because saveActorEntries refills an existing
	 * entry before it appends a new one.
	 */
	public static Vector savedStates = new Vector(3);
	/**
	 * Set to whether DrawUtil.open succeeded when the last dialog was opened.
	 */
	public boolean dialogResult;
	private GameScene scene;

	/**
	 * isKnownCommand recognises only the first two keys; the last two are position queries used by
	 * evaluateQuery.
	 */
	private static String[] commandNames = { "接受任务", "完成任务", "x", "y" };	//脚本语言中的关键字

	private String trackAddress;

	//这些任务不加载任务数据
	private int[] noDataTaskIds = { 17, 18, 19, 21, 24, 25, 31, 33, 34, 36, 37,
			41, 42, 43, 44, 45, 56, 58, 61
	};
	/**
	 * One track per actor in the task data; stays null when the task id is in the no-data list or
	 * the data stream cannot be opened.
	 */
	private ScriptTrack[] actorEntries;

	private int taskId;

	/** 让指定actor移动到(x, y)，移动结束后恢复站立动作
	 * @return 移动完毕时返回true
	 */
	public final boolean moveActorTo(int slot, int x, int y, ScriptCommand cmd) {
		// On the first call the step count returned by aimAt becomes the frame countdown. If the
		// slot is empty, a message is printed and started stays false, so the command tries again
		// on every call.
		if (!cmd.started) {
			if (GameScene.spriteSlots[slot] != null) {
				cmd.target = (ActorBase) GameScene.spriteSlots[slot];
				// Pixel coordinates are shifted left by 10 into the fixed-point units of
				// positions; for example, x 30 becomes 30720.
				cmd.count = cmd.target.aimAt(x << 10, y << 10);
				cmd.started = true;
			} else {
				System.out.println("id: " + slot + "moveActor 未激活");
			}
		} else {
			cmd.count--;
			if (cmd.count <= 0) {
				// An actor whose index is 0 keeps its velocity and action when the move ends;
				// every other actor is stopped and returned to action 0 with the same facing.
				if (((Actor)cmd.target).index != 0) {
					cmd.target.velocityY = 0;
					cmd.target.velocityX = 0;
					// Special types are cast to Enemy and reset through setMotion instead of
					// setAction.
					if (cmd.target.isSpecialType()) {
						Enemy enemy = (Enemy)cmd.target;
						enemy.setMotion(0, cmd.target.direction);
					} else {
						cmd.target.setAction(0, cmd.target.direction);
					}
				}
				cmd.started = false;
				cmd.target = null;
				// Lifts the freeze that was applied on every frame while the actor was moving.
				GameScene.actorsFrozen = false;
				return true;
			} else {
				if (!GameScene.actorsFrozen) {
					GameScene.actorsFrozen = true;
				}
				// The moving actor is updated here directly, while the other actors stay frozen.
				cmd.target.update();
			}
		}
		return false;
	}

	/** 让spriteIndex对应的actor播放第action个动作，播放完毕后返回true
	 */
	public final boolean runActorAction(int spriteIndex, int action,
			ScriptCommand cmd) {
		boolean finished = false;
		if (!cmd.started) {
			cmd.source = GameScene.spriteSlots[spriteIndex];
			cmd.source.setAction(action);
			cmd.started = true;
		} else {
			// A source that is not an ActorBase is only reset. An ActorBase is also put back to
			// action 0 unless it is already in that action.
			if (cmd.source.isAnimationDone()) {
				if (cmd.source instanceof ActorBase) {
					cmd.target = (ActorBase) cmd.source;
				} else {
					cmd.started = false;
					cmd.source.animDone = false;
					cmd.source = null;
					return true;
				}
				if (cmd.target.actionNo != 0) {
					cmd.target.setAction(0, cmd.target.direction);
				}
				cmd.started = false;
				cmd.target.animDone = false;//恢复标志位
				cmd.target = null;
				cmd.source = null;
				finished = true;
			} else {
				cmd.source.advanceFrame();
				// The frame is clamped to the last one so the actor holds its final pose; the
				// completion is only reported on the next call.
				if (cmd.source.isAnimationDone()) {
					cmd.source.frame = cmd.source.frameCount - 1;
				}
				finished = false;
			}
		}
		return finished;
	}

	/** 设置paused状态
	 */
	public final boolean setAutoMode(int mode, int flag) {
		boolean finished = false;
		// The command waits while Clock is busy; any nonzero mode pauses the scene, and 0 resumes
		// it.
		if (!Clock.isBusy()) {
			GameScene.paused = mode != 0;

			finished = true;
		}
		return finished;
	}

	/** 移动镜头
	 * @return 镜头到达目标位置时返回true
	 */
	public final boolean moveCamera(int x, int y) {
		// The target is set again on every call, and the command finishes once the camera reports
		// that it has reached the target within the map bounds.
		scene.host.host.setTarget(x << 10, y << 10);
		return scene.host.host.isCameraAtTarget(scene.getMapWidth(), scene.getMapHeight());
	}

	public final boolean resetView() {
		boolean finished = false;
		// The command only takes effect when Clock is not idle; otherwise it returns false and
		// waits.
		if (!Clock.isIdle()) {
			scene.host.host.stopFollow();
			finished = true;
		}
		return finished;
	}

	/** 显示对白
	 * @param speakerId 说话的人
	 * @return true 代表相关的对白内容已经播放完毕
	 */
	public final boolean startDialog( int speakerId, String content,
			String textTitle) {
		// This is a two-phase command. The first accepted call opens the dialog and returns false;
		// a later call, made once dialogOpen is set, resets the speaker fields and returns true.
		if (Clock.isIdle()) {
			return false;
		}
		if (GameScene.showingDialog) {
			return false;
		}
		if (!dialogOpen) {
			if (!GameScene.actorsFrozen) {
				GameScene.actorsFrozen = true;
			}
			DrawUtil.speakerId = speakerId;
			// Two-character names get a space in between; for example, "AB" becomes "A B".
			if (content.length() == 2) {
				//两个字符之间插入空格
				content = content.substring(0, 1) + " "
						+ content.substring(1, 2);
			}
			DrawUtil.speakerName = content;
			// The line count is measured on the speaker name, and preloading happens only when it
			// is nonzero.
			if ((DrawUtil.lineCount = DrawUtil.countLines(DrawUtil.speakerName)) != 0) {
				ResourceLoader2.preload(DrawUtil.lineCount, 2);
			}
			DrawUtil.dialogText = textTitle;
			DrawUtil.layoutText();
			if (!DrawUtil.open(GameCanvas.currentGraphics, 2)) {
				dialogResult = false;
			} else {
				dialogResult = true;
			}
			GameScene.showingDialog = true;
			GameScene.showingTabBar = false;
			GameScreen.subMenuIndex = 0;

			// Clears the key state at the moment the dialog opens.
			scene.host.host.resetKeys();
			return false;
		}
		DrawUtil.speakerId = 0;
		DrawUtil.lineCount = 0;
		dialogOpen = false;
		return true;
	}

	/** 释放编号为n的actor
	 * @param needTemp 不为0时把该actor记入cmd
	 * @return always true
	 */
	public final boolean releaseActor(int n, int needTemp,
			ScriptCommand cmd) {
		// An empty slot is a no-op, and the command still returns true. With needTemp nonzero, the
		// actor is kept in cmd.target before it is released.
		if (GameScene.spriteSlots[n] != null) {
			if (needTemp != 0) {
				cmd.target = (ActorBase) GameScene.spriteSlots[n];
			}
			GameScene.spriteSlots[n].releaseFromStage();
		}
		return true;
	}
	
	

	/** 生成一个actor并放到指定位置，x为0时取主角的横坐标
	 */
	public final boolean spawnActor(int type, int action, int x, int y,
			int level, ScriptCommand cmd) {
		// If spawnSprite returns null, nothing is placed, but the command still reports that it
		// has finished.
		cmd.target = (ActorBase) scene.spawnSprite(type, -1);
		if (cmd.target != null) {
			// An x of 0 means the player's current pixel column (posX >> 10).
			if (x == 0) {
				x = Actor.player.posX >> 10;
			}
			
			cmd.target.warpTo(action, x, y);
			
			// Enemy types get their stats from the spawn type and the level.
			if (cmd.target.isEnemyType()) {
				Unit unit = (Unit) cmd.target;
				unit.initStats(type, level);
			}
		}
		return true;
	}

	/** 切换场景
	 * @param level 场景的id
	 * @param skipSave 为0时先保存当前场景的状态
	 */
	public final boolean switchScene(int level, int x, int y, int dir, int skipSave) {
		GameScene.spawnX = x;
		GameScene.spawnY = y;
		switch (dir) {
		case 0:
		case 1:
		case 2:
			GameScene.spawnDir = dir;
			break;
		// Any direction other than 0 to 2 is stored as Integer.MIN_VALUE.
		default:
			GameScene.spawnDir = Integer.MIN_VALUE;
		}

		// The save must happen before levelIndex changes, so that the tracks are filed under the
		// scene being left.
		if (skipSave == 0) {
			GameScene.taskScript.saveActorEntries(GameScreen.levelIndex);
		}
		GameScreen.levelIndex = level;
		scene.host.startLevelLoad();//加载敌人、主角数据
		return true;
	}

	/** 展示剧情文字
	 */
	public final boolean showStory(int mode, int arg, String text,
			ScriptCommand cmd) {
		switch (mode) {

		case 0:
			// Mode 0 shows a popup above the player and finishes at once.
			Actor.player.showPopup(text, arg, 0xD4E6C7, false);
			return true;

		case 1:
			if (!cmd.started) {
				GameScene.showingText = true;
				Clock.scrollDelay = 2;

				Clock.introScroll = 0;

				int fontHeight = GameCanvas.fontHeight;
				// Allocates 240 ints per shade row. With fontHeight 16 there are (15 / 5 + 1) = 4
				// rows, so 960 ints.
				Clock.shadeBuffer = new int[240 * ((fontHeight - 1) / 5 + 1)];
				int charsPerLine = 180 / Clock.cjkWidth;
				// A nonzero arg takes the text from row 0 of the string table at index arg,
				// instead of using the text parameter.
				if (arg != 0) {
					ResourceLoader.instance.load("/res/string.bin", 7);
					String[][] strings = ResourceLoader.loadStringTable();
					Clock.text = strings[0][arg];
				} else {
					Clock.text = text;
				}
				
				// This is the line count times the font height. For example, 40 characters at 15
				// per line gives (39 / 15 + 1) = 3 lines, or 48 pixels at font height 16.
				int totalHeight = ((Clock.text.length() - 1)
						/ charsPerLine + 1)
						* fontHeight;

				// With a height of 48, arg 1 waits (320 + 48 - 160) / 2 - 6 = 98 frames, and arg 2
				// waits (320 + 48 - 100) / 2 + 10 = 144. Any other arg leaves count at whatever
				// value it already held.
				if (arg == 1) {
					cmd.count = (320 + totalHeight - 160) / 2 - 6;
					Clock.centered = false;
				} else if (arg == 2) {
					cmd.count = (320 + totalHeight - 100) / 2 + 10;
					Clock.centered = true;
				}
				cmd.started = true;


			} else {
				cmd.count--;
				if (cmd.count <= 0) {
					cmd.started = false;
					GameScene.showingText = false;
					// When the countdown ends, task 0 saves the tracks and loads scene 60, and
					// task 52 resets the game and sets the scroll direction and speed.
					if (GameScene.taskId == 0) {
						GameScene.taskScript.saveActorEntries(GameScreen.levelIndex);
						GameScreen.levelIndex = 60;//切换场景
						scene.host.startLevelLoad();//加载敌人、主角
						GameScene.paused = false;
						GameScene.skipRender = true;
					} else if (GameScene.taskId == 52) {
						scene.host.resetGame();
						Clock.scrollDir = -1;
						Clock.scrollSpeed = 1;
					}
					return true;
				}
			}

			return false;

		case 2:

			// Mode 2 sets screen state 26 on the first call and finishes on the second.
			if (cmd.started) {
				cmd.started = false;
				return true;
			}
			cmd.started = true;
			Clock.text = text;
			GameScreen.screenState = 26;
			return false;

		default:
			return false;
		}
	}

	public final boolean handleSceneEvent(int type, int actor, int posX,
			int posY, int keepStopped, ScriptCommand cmd) {
		switch (type) {
		default:
			return false;
		case 0:
			//把actor放到(posX, posY)
			if (GameScene.spriteSlots[actor] != null) {
				cmd.target = (ActorBase) GameScene.spriteSlots[actor];
				// Both the current and the start position are moved, and the shadow follows the
				// actor.
				cmd.target.posX = cmd.target.startX = posX << 10;
				cmd.target.posY = ((Actor) cmd.target).startY = posY << 10;
				if (cmd.target.shadow != null) {
					cmd.target.shadow.posX = cmd.target.posX;
					cmd.target.shadow.posY = cmd.target.posY;
				}
				// Enemies are released unless keepStopped is nonzero; outside task 0 only.
				if (cmd.target.isEnemyType() && GameScene.taskId != 0) {
					Unit unit = (Unit) cmd.target;
					if (keepStopped == 0) {
						unit.release();
					}
				}
			}
			// Returns true even when the slot is empty.
			return true;

		case 1:
			scene.checkingClear = true;
			scene.skipClearCheck = (actor != 0);
			return true;

		case 2:

			//锁定camera
			moveCamera(scene.host.host.cameraX >> 10,
					scene.host.host.cameraY >> 10);
			// Limits follow the current camera pixel position. For example, camera (100, 50) gives
			// 100, 325, 72 and 348.
			scene.tileMap.setLimits(scene.host.host.cameraX >> 10,
					(scene.host.host.cameraX >> 10) + 240 - 15,
					(scene.host.host.cameraY >> 10) + 22,
					(scene.host.host.cameraY >> 10) + 320 - 22);
			return true;

		case 3:
			resetView();
			// All -1 values remove the limits set by type 2.
			scene.tileMap.setLimits(-1, -1, -1, -1);
			return true;

		case 4:
			//统计仍然挡路的actor，没有时返回true
			int blocking = 0;
			for (int i = 0; i <  GameScene.spriteSlots.length; i++) {
				if ( GameScene.spriteSlots[i] == null) {
					continue;
				}
				// Counts enemy actors whose tile is not blocked, plus all ground types; the
				// command finishes only when this count is zero.
				if (( GameScene.spriteSlots[i].isEnemyType() && !scene.tileMap
						.isBlockedAt( GameScene.spriteSlots[i].posX >> 10,
								 GameScene.spriteSlots[i].posY >> 10, true))
						|| GameScene.spriteSlots[i].isGroundType()) {
					blocking++;
				}
			}

			if (blocking == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/** 根据关键字查询数值
	 */
	public final int evaluateQuery(String key, String arg, ActorHolder owner) {
		// Reading this key also clears the confirmation, so a second query returns 0 until the
		// player confirms again.
		if ((key).compareTo(commandNames[0]) == 0) {
			int result = Actor.player.dialogConfirmed ? 1 : 0;
			Actor.player.dialogConfirmed = false;
			return result;
		}
		if ((key).compareTo(commandNames[1]) == 0) {
			// arg must be a decimal number, or parseInt throws NumberFormatException.
			if (Actor.player.tryFinishQuest(Integer.parseInt(arg), owner)) {
				return 1;
			}
			return 0;
		}
		if ((key).compareTo(commandNames[2]) == 0) {
			// Position keys return the player's position in pixels; any unknown key yields 0.
			return Actor.player.posX >> 10;
		}
		if ((key).compareTo(commandNames[3]) == 0) {
			return Actor.player.posY >> 10;
		}
		return 0;
	}

	public final boolean isKnownCommand(String key) {
		for (int i = 0; i < 2; i++) {
			if ((key).compareTo(commandNames[i]) == 0) {
				return true;
			}
		}
		return false;
	}

	public final boolean playMusic(int track, int loops) {
		if (GameScreen.soundOn) {//声音总开关
			// The current track is stopped before the new one plays; when sound is off, nothing
			// plays, but the command still finishes.
			GameScreen.sound.stop();
			GameScreen.sound.play(track, loops);
		}
		return true;
	}

	public final boolean stopMusic() {
		if (GameScreen.sound != null) {
			GameScreen.sound.stop();
		}
		return true;
	}
	
	public final boolean runEffect(int type, int p2, int p3, int slot, ScriptCommand cmd) {
		switch (type) {
		case 4:
			//在slot对应的actor上方生成一个特效
			Actor actor = GameScene.spriteSlots[slot];
			GameActor effect;
			if ((effect = (GameActor) scene
					.spawnSprite(p2, -1)) != null) {
				effect.warpTo(p3, actor.posX >> 10,
						(actor.posY >> 10) - 0x14);
				effect.priority = 1;
				effect.effectKind = 0;
			}
			return true;
		default:
			// All other types are timed. The first call starts the effect and sets count to p2;
			// later calls count down and finish when the count reaches 0 or below.
			if (cmd.started) {
				cmd.count--;
				if (cmd.count <= 0) {
					cmd.started = false;
					return true;
				} else {
					return false;
				}
			} else {
				switch (type) {
				case 0:
					// A duration of 0 becomes 11 frames, and this adjusted value also sets the
					// wait; the fade itself starts only when p3 is 0.
					if (p2 == 0) {
						p2 = 0xB;
					}
					if (p3 == 0) {
						GameScene.startFade(0, false, p2);
					}
					break;
				case 1:
					if (p2 == 0) {
						p2 = 0xB;
					}
					if (p3 == 0) {
						GameScene.startFade(0, true, p2);
					}
					break;

				case 2:
					if (p3 == 0) {
						// A p3 of 0 gives a white flash, and any other value gives a red one.
						GameScene.startFlash(p2, 0xFFFFFF);
					} else {
						GameScene.startFlash(p2, 0xFF0000);
					}
					break;

				case 3:
					GameScene.startShake(p2, 2);
					break;

				case 5:
					((ActorBase) GameScene.spriteSlots[slot]).spawnMagic(p3);
					break;
				}
				// Types without a case here only wait p2 frames. A p2 of 0 finishes on the second
				// call, when count drops to -1.
				cmd.count = p2;
				cmd.started = true;
				return false;
			}
		}
	}

	/** 提示并等待玩家按下指定的键
	 * @return 按下了对应的键时返回true
	 */
	public final boolean handleKeyPress(int func) {
		// Maps each prompt number to a key bitmask and shows its prompt again on every call; any
		// unknown number is compared as a raw mask.
		switch (func) {
		case 0: func = 4;
			GameScene.showMessage(new String[] {"请按2键"}, -1);
			break;
		case 1: func = 1;
			GameScene.showMessage(new String[]{"请按4键"}, -1);
			break;
		case 2: func = 8;
			GameScene.showMessage(new String[]{"请按8键"}, -1);
			break;
		case 3: func = 2;
			GameScene.showMessage(new String[]{"请按6键"}, -1);
			break;
		case 4: func = 16;
			GameScene.showMessage(new String[]{"请按5键"}, -1);
			break;
		case 5: func = 256;
			GameScene.showMessage(new String[]{"请按1键"}, -1);
			break;
		case 6: func = 1024;
			GameScene.showMessage(new String[]{"请按3键"}, -1);
			break;
		case 7: func = 8192;
			GameScene.showMessage(new String[]{"请按7键"}, -1);
			break;
		case 8: func = 32768;
			GameScene.showMessage(new String[]{"请按9键"}, -1);
			break;
		case 9: func = 32;
			GameScene.showMessage(new String[]{"请按*键"}, -1);
			break;
		case 10: func = 65536;
			GameScene.showMessage(new String[]{"请按左软键"}, -1);
			break;
		case 11: func = 131072;
			GameScene.showMessage(new String[]{"请按左软键进选单",
					"右软键返回"}, -1);
			break;
		case 12: func = 128;
			GameScene.showMessage(new String[]{"请按0键"}, -1);
			break;
		case 13: func = 64;
			GameScene.showMessage(new String[]{"请按#键"}, -1);
			break;
		default:
			break;
		}
		int keyState = scene.host.host.getKeyState();
		// The whole key state must equal the mask, so holding any other key at the same time does
		// not count.
		if (func == keyState) {
			switch (keyState) {
			// The left soft key opens the tab bar, 131072 hides it, and 128 enters the world map;
			// each of these also clears the keys.
			case 65536:
				GameScreen.openTabBar();
				scene.host.host.resetKeys();
				break;
			case 131072:
				GameScene.showingTabBar = false;
				scene.host.host.resetKeys();
				break;
			case 128:
				
				scene.host.enterWorldMap();
				scene.host.host.resetKeys();
				break;
			}
			GameScene.clearMessage();
		}
		if (func == keyState)
			return true;
		return false;
	}

	/** 根据type修改玩家或actor的状态
	 * @return always true，type为8的第一次调用除外
	 */
	public final boolean runStateCommand(int type, int p2, int p3, int p4,int p5,
			ActorHolder owner, ScriptCommand cmd) {
		switch (type) {
		
		case 0:
			// With p2 equal to 1, the flag asks for the next script to end. Otherwise, the owner's
			// current script is marked to end.
			if (p2 == 1) {
				ScriptReader.endNextRequested = true;
				break;
			}
			owner.getTrack().scripts[owner.getTrack().currentIndex].endRequested = true;

			break;
			
		case 1:
			Actor.player.gainItem(p2, p3, p4);
			break;

		case 2:
			Actor.player.gainGoldPopup(p2);
			break;

		case 3:

			int task = p2,
			actorNo = p3;
			int startPos = p4;
			
			boolean mark = p5 != 0;
			// A nonzero p5 records a quest event before the track index is moved.
			if (mark) {
				Actor.player.addQuestEvent(task, actorNo);
			}
			
			// For the current task, the actor's track index is set at once. For any other task, a
			// trigger is stored on the player to apply later.
			if (task == GameScene.taskId) {
				//当前任务中的actor直接修改其脚本位置
				ActorHolder holder = (ActorHolder) scene.getSprite(actorNo);
				holder.getTrack().currentIndex = startPos;
				if (mark) {
					((Enemy) holder).markNews();
				}
			} else {
				Actor.player.addTrigger(task, actorNo, startPos);
			}
			break;

		case 4:
			Actor.player.gainExp(p2);
			break;
			
		case 5:
			Actor.player.storyLevel = p2;
			break;
			
		case 6:
			Actor.player.reset();
			break;

		case 7:
			Actor.player.storyStage = p2;
			break;
			
		case 8:
			// The first call resets the player's movement, sets checkingClear when p2 is 1, and
			// returns false; the second call closes any open dialog and finishes.
			if (!cmd.started) {
				Actor.player.resetMovement();
				switch (p2) {

				case 1:
					scene.checkingClear = true;
					break;

				default:
					break;
				}
				cmd.started = true;

				return false;
			}
			if (dialogOpen) {
				DrawUtil.speakerId = 0;
				DrawUtil.lineCount = 0;
				dialogOpen = false;
			}

			cmd.started = false;
			break;

		case 9:
			GameScene.actorsFrozen = false;
			GameScene.paused = false;
			break;

		case 10:
			Actor.player.faceDirection(p2);
			break;

	}
		// Unknown types change nothing and still return true.
		return true;
	}

	public final boolean giveQuest(int type, int actor, int action,
			int actorX, int questId, int mapTask, int reportTask, int reportSlot,
			int reportScript, String label, String title, ScriptCommand cmd, ActorHolder owner) {
		String[] argString = new String[] {label, title};
		// The order of these values is the order in which ScriptAction receives them.
		int[] argValues = new int[] {actor, action, actorX, questId, mapTask,
				reportTask, reportSlot, reportScript};
		// The owner must be an Enemy, or the cast throws ClassCastException.
		Enemy giver = (Enemy) owner;
		giver.markQuest();
		ScriptAction scriptEntry = new ScriptAction(type,
				argString, argValues, GameScene.taskId, giver);
		Actor.player.addQuest(scriptEntry);
		return true;
	}
	
	public TaskScript(String filePath, int taskId, GameScene scene) {
		trackAddress = filePath;
		this.taskId = taskId;
		this.scene = scene;
		// Loads the tracks at construction, so actorEntries is ready, or null, before any command
		// runs.
		loadTaskData(trackAddress, this.taskId);
	}
	
	public static void clearSavedStates() {
		savedStates.removeAllElements();
	}
	
	/** 保存当前各actor的脚本位置，以便再次进入场景时恢复
	 * @param type 场景编号
	 */
	public final void saveActorEntries(int type) {
		// Without task data there is nothing to save, and no entry is created.
		if (actorEntries == null) {
			System.out.println("saveIndexData is null");
			return;
		}
		for (int i = 0; i < savedStates.size(); i++) {
			FrameTable saved = (FrameTable) savedStates.elementAt(i);
			if (saved.type == type) {
				saved.fill(actorEntries);
				return;
			}
		}
		FrameTable saved = new FrameTable(type, actorEntries);
		savedStates.addElement(saved);
	}

	/** 恢复保存过的各actor脚本位置，并把脚本重新绑定到actor上
	 * @param restoreIndex 场景编号
	 */
	public final void restoreActorEntries(int restoreIndex) {
		ActorHolder source = null;
		// Restoring only takes effect when Clock is not idle.
		if (Clock.isIdle()) {
			return;
		}
		if (actorEntries == null) {
			System.out.println("actorData is null,actorId !There is no " +
					"taskData");
			return;
		}
		for (int i = 0; i < savedStates.size(); i++) {
			FrameTable saved = (FrameTable) savedStates.elementAt(i);
			if (saved.type != restoreIndex) {
				continue;
			}
			int[][] previousIndexes = saved.pairs;
			for (int j = 0; j < actorEntries.length; j++) {
				// Index j relies on the saved table having been built from a track list of the
				// same length. With no match for the scene, the indices stay as loaded.
				actorEntries[j].currentIndex = previousIndexes[j][1];
			}
			break;
		}
		// Triggers for this scene are removed before the tracks are bound back to the actors in
		// their slots.
		Actor.player.removeTriggers(restoreIndex, actorEntries);
		for (int i = 0; i < actorEntries.length; i++) {
			int actorId = actorEntries[i].slot;
			
			if ((source = (ActorHolder) GameScene.spriteSlots[actorId]) != null) {
				source.bindTrack(actorEntries[i]);
			} else {
				System.out.println("actorId is null,actorId =" + actorId);
			}
		}
	}

	/** 从文件中读取任务数据
	 */
	private boolean loadTaskData(String filePath, int idx) {
		InputStream in;
		try {
			actorEntries = null;
			int i = 0;
			// The early stop relies on the list being in ascending order. For example, id 20
			// passes 17, 18 and 19, then stops at 21 and counts as having data, while id 18
			// matches and gets none.
			while (i < noDataTaskIds.length) {
				if (idx == noDataTaskIds[i]) {
					break;
				}
				if (idx < noDataTaskIds[i]) {
					i = noDataTaskIds.length;
					break;
				}
				i++;
			}
			boolean hasData = (i == noDataTaskIds.length);
			if (!hasData) {
				return false;
			}
			in = DataReader.openStream(filePath, idx);
		} catch (Exception e) {
			System.out.println("taskData is null");
			return false;
		}

		DataInputStream dataIn = new DataInputStream(in);
		try {
			// The first byte is skipped; the second gives the number of actor tracks.
			dataIn.readByte();
			int numActors = dataIn.readByte();
			actorEntries = new ScriptTrack[numActors];
			for (int i = 0; i < numActors; i++) {
				actorEntries[i] = readActorEntry(dataIn);
			}
			dataIn.close();
			in.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
	}

	private ScriptTrack readActorEntry(DataInputStream dataIn) {
		ScriptTrack entry = null;
		try {
			// Returns null when the ScriptTrack constructor throws.
			entry = new ScriptTrack(dataIn, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return entry;
	}

	/** 设置owner的脚本位置
	 */
	public final boolean setActorState(int index, ActorHolder owner) {
		// The command waits while Clock is busy, then moves the owner's track to the given index.
		if (Clock.isBusy()) {
			return false;
		}
		owner.getTrack().currentIndex = index;
		return true;
	}

	/** 显示带选单的对白
	 * @param menu 选单
	 * @param speakerId 说话的人
	 * @return true 代表相关的对白内容已经播放完毕
	 */
	public final boolean startMenuDialog(int menu, int speakerId, String mainText,
			String textTitle) {
		// Works like startDialog, but it also sets the menu items, checks showingMenu instead of
		// showingDialog, and does not wait on Clock or clear the keys.
		if (GameScene.showingMenu) {
			return false;
		}
		if (!dialogOpen) {
			if (!GameScene.actorsFrozen) {
				GameScene.actorsFrozen = true;
			}
			DrawUtil.menuKind = menu;
			scene.setMenuItems(menu);
			DrawUtil.speakerId = speakerId;
			if (mainText.length() == 2) {
				mainText = mainText.substring(0, 1) + " "
						+ mainText.substring(1, 2);
			}
			DrawUtil.speakerName = mainText;
			if ((DrawUtil.lineCount = DrawUtil.countLines(DrawUtil.speakerName)) != 0) {
				ResourceLoader2.preload(DrawUtil.lineCount, 2);
			}
			DrawUtil.dialogText = textTitle;
			DrawUtil.layoutText();
			if (!DrawUtil.open(GameCanvas.currentGraphics, 2)) {
				dialogResult = false;
			} else {
				dialogResult = true;
			}
			GameScene.showingMenu = true;
			GameScene.showingTabBar = false;
			GameScreen.subMenuIndex = 0;
			return false;
		}
		DrawUtil.speakerId = 0;
		DrawUtil.lineCount = 0;
		dialogOpen = false;
		return true;
	}

}
