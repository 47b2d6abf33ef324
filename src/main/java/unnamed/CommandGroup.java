/*
 * Runs child commands in order, resuming on later calls at the child that last returned false.
 */
package unnamed;

import java.util.Vector;

public final class CommandGroup extends Command {
    public int index;
    public Vector children;

    CommandGroup(int opcode, String args) {
        super.opcode = opcode;
        this.args = args;
        children = new Vector(10);
    }

    public final boolean execute(TaskScript taskScript, ActorHolder actor) {
        int childCount = children.size();

        while (index < childCount && ((Command) children.elementAt(index)).execute(taskScript, actor)) {
            index++;
        }

        // All children have finished, so the index is rewound for the next run and the group
        // reports done; with no children this happens at once.
        if (index >= childCount) {
            index = 0;
            return true;
        }
        return false;
    }
}
