/*
 * Runs its child commands only after a numeric test on a script value passes, and resumes them
 * across repeated calls. compare splits args into a name, a comparison code, a threshold and a
 * query argument, and gets the current value from TaskScript.evaluateQuery. execute latches
 * started on the first pass and then advances index past each child that reports it is done.
 */
package unnamed;

import java.util.Vector;

public final class ConditionGroup extends Command {
    public boolean started;
    public int index;
    public Vector children;

    ConditionGroup(int opcode, String args) {
        super.opcode = opcode;
        this.args = args;
        children = new Vector(10);
    }

    public final boolean execute(TaskScript taskScript, ActorHolder actor) {
        String varName = super.getSegment(0);

        // For a name that isKnownCommand accepts, a failed test returns true, so the group counts
        // as finished and its children are skipped. For other names the check below returns false
        // and the group waits.
        if (!started && taskScript.isKnownCommand(varName)) {
            if (compare(taskScript, actor)) {
                started = true;
            } else {
                return true;
            }
        }

        if (!started && !compare(taskScript, actor)) {
            return false;
        }

        started = true;

        int childCount = children.size();

        // A child that returns false stops the loop, and index keeps its place, so the next call
        // retries that child instead of starting over.
        while (index < childCount && ((Command) children.elementAt(index)).execute(taskScript, actor)) {
            index++;
        }

        return index >= childCount;
    }

    private boolean compare(TaskScript taskScript, ActorHolder actor) {
        String varName = super.getSegment(0);
        int compareType = Integer.parseInt(super.getSegment(1));
        int threshold = Integer.parseInt(super.getSegment(2));

        int left = taskScript.evaluateQuery(varName, super.getSegment(3), actor);

        // Codes 0 to 5 test >, <, >=, <=, == and != of the queried value against the threshold,
        // and any other code fails. Example: code 2, threshold 5, value 5 passes.
        switch (compareType) {
            case 0:
                if (left > threshold) {
                    return true;
                }
                return false;
            case 1:
                if (left < threshold) {
                    return true;
                }
                return false;
            case 2:
                if (left >= threshold) {
                    return true;
                }
                return false;
            case 3:
                if (left <= threshold) {
                    return true;
                }
                return false;
            case 4:
                if (left == threshold) {
                    return true;
                }
                return false;
            case 5:
                if (left != threshold) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
