/*
 * Stores a script opcode with its arguments joined by %#% into one string; subclasses carry out
 * the command.
 */
package unnamed;

public abstract class Command {

    public int opcode;
    public String args;
    public boolean enabled;

    public abstract boolean execute(TaskScript taskScript, ActorHolder holder);

    /**
     * Skips index separators, so an index past the last separator returns the last segment. For
     * example, "a%#%b" gives "b" for both 1 and 5.
     */
    public final String getSegment(int index) {
        int start = 0;
        int next;
        while ((next = args.indexOf("%#%", start)) >= 0 && --index >= 0) {
            start = next + "%#%".length();
        }
        if (next < 0) {
            return args.substring(start, args.length());
        }
        return args.substring(start, next);
    }
}
