/*
 * Runs one scripted step by parsing its %#%-separated arguments and calling the matching
 * TaskScript method, whose boolean is returned as the done flag. Numeric segments go through
 * Integer.parseInt, so a malformed number throws NumberFormatException out of execute. Several
 * calls also receive the command itself, and setActorState, giveQuest and runStateCommand receive
 * the ActorHolder.
 */
package unnamed;

public final class ScriptCommand extends Command {

    public Actor source;
    public ActorBase target;
    public boolean started;
    public int count;

    /**
     * A nonzero flipX sets bit 31 and a nonzero flipY sets bit 30, the same bits PackedSprite.draw
     * reads as flip and anchor flags. For example, action 5 with "1" and "0" becomes 0x80000005.
     */
    private int applyFlags(int action, String flipX, String flipY) {
        boolean horizontal = Integer.parseInt(flipX) != 0;
        boolean vertical = Integer.parseInt(flipY) != 0;
        if (horizontal) {
            action |= Integer.MIN_VALUE;
        }
        if (vertical) {
            action |= 1073741824;
        }
        return action;
    }

    public final boolean execute(TaskScript ts, ActorHolder owner) {
        boolean done = false;
        // An opcode with no case leaves done false.
        switch (opcode) {
            case 0: {
                done = ts.moveActorTo(Integer.parseInt(getSegment(0)), Integer.parseInt(getSegment(1)),
                        Integer.parseInt(getSegment(2)), this);
                break;
            }
            case 4: {
                done = ts.resetView();
                break;
            }
            case 3: {
                // Segment 0 is not read; segments 1 and 2 are passed.
                done = ts.moveCamera(Integer.parseInt(getSegment(1)), Integer.parseInt(getSegment(2)));
                break;
            }
            case 22: {
                done = ts.runEffect(Integer.parseInt(getSegment(0)), Integer.parseInt(getSegment(1)),
                        Integer.parseInt(getSegment(2)), Integer.parseInt(getSegment(3)), this);
                break;
            }
            case 25: {
                done = ts.setActorState(Integer.parseInt(getSegment(0)), owner);
                break;
            }
            case 6: {
                // Segment 0 is numeric, while segments 1 and 2 pass as raw strings.
                done = ts.startDialog(Integer.parseInt(getSegment(0)), getSegment(1), getSegment(2));
                break;
            }
            case 2: {
                done = ts.setAutoMode(Integer.parseInt(getSegment(0)), Integer.parseInt(getSegment(1)));
                break;
            }
            // Only checks that segment 0 parses, then reports done.
            case 18:
            case 24: {
                Integer.parseInt(getSegment(0));
                done = true;
                break;
            }
            case 7: {
                done = ts.releaseActor(Integer.parseInt(getSegment(0)), Integer.parseInt(getSegment(1)), this);
                break;
            }
            case 10: {
                done = ts.switchScene(Integer.parseInt(getSegment(0)), Integer.parseInt(getSegment(1)),
                        Integer.parseInt(getSegment(2)), Integer.parseInt(getSegment(3)), Integer.parseInt(getSegment(4)));
                break;
            }
            case 23: {
                done = ts.handleKeyPress(Integer.parseInt(getSegment(0)));
                break;
            }
            case 26: {
                // Segments 0 and 1 are numbers; segments 2 and 3 pass as strings.
                done = ts.startMenuDialog(Integer.parseInt(getSegment(0)), Integer.parseInt(getSegment(1)),
                        getSegment(2), getSegment(3));
                break;
            }
            case 5: {
                // Segments 0-8 are numbers, and segments 9 and 10 are strings.
                done = ts.giveQuest(Integer.parseInt(getSegment(0)), Integer.parseInt(getSegment(1)),
                        Integer.parseInt(getSegment(2)), Integer.parseInt(getSegment(3)), Integer.parseInt(getSegment(4)),
                        Integer.parseInt(getSegment(5)), Integer.parseInt(getSegment(6)), Integer.parseInt(getSegment(7)),
                        Integer.parseInt(getSegment(8)), getSegment(9), getSegment(10), this, owner);
                break;
            }
            case 11: {
                // Returns showStory's result directly rather than through done.
                return ts.showStory(Integer.parseInt(getSegment(0)), Integer.parseInt(getSegment(1)), getSegment(2), this);
            }
            case 1: {
                // The action comes from segment 1 with flip flags from segments 2 and 3; segment 0
                // is passed first.
                int action = applyFlags(Integer.parseInt(getSegment(1)), getSegment(2), getSegment(3));
                done = ts.runActorAction(Integer.parseInt(getSegment(0)), action, this);
                break;
            }
            case 9: {
                // Only parses segments 0 to 4, then reports done.
                Integer.parseInt(getSegment(0));
                Integer.parseInt(getSegment(1));
                Integer.parseInt(getSegment(2));
                Integer.parseInt(getSegment(3));
                Integer.parseInt(getSegment(4));
                done = true;
                break;
            }
            case 8: {
                // The action comes from segment 1 with flips from segments 4 and 5; segments 0, 2,
                // 3 and 6 supply the other numbers.
                int action = applyFlags(Integer.parseInt(getSegment(1)), getSegment(4), getSegment(5));
                done = ts.spawnActor(Integer.parseInt(getSegment(0)), action, Integer.parseInt(getSegment(2)),
                        Integer.parseInt(getSegment(3)), Integer.parseInt(getSegment(6)), this);
                break;
            }
            case 21:
                {
                    Integer.parseInt(getSegment(0));
                    done = true;
                    break;
                }
            case 13: {
                done = ts.handleSceneEvent(Integer.parseInt(getSegment(0)), Integer.parseInt(getSegment(1)), Integer.parseInt(getSegment(2)),
                        Integer.parseInt(getSegment(3)), Integer.parseInt(getSegment(4)), this);
                break;
            }
            case 20: {
                done = ts.stopMusic();
                break;
            }
            case 19: {
                // Plays the track from segment 0, with -1 as the second argument.
                done = ts.playMusic(Integer.parseInt(getSegment(0)), -1);
                break;
            }
            case 12: {
                done = ts.runStateCommand(Integer.parseInt(getSegment(0)), Integer.parseInt(getSegment(1)),
                        Integer.parseInt(getSegment(2)), Integer.parseInt(getSegment(3)), Integer.parseInt(getSegment(4)),
                        owner, this);
                break;
            }
        }
        return done;
    }

    /**
     * Sets only opcode and args, so enabled keeps its default of false.
     */
    ScriptCommand(int opcode, String args, ScriptReader script) {
        super.opcode = opcode;
        super.args = args;
    }
}
