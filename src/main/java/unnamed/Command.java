package unnamed;

public abstract class Command {

    public int opcode;
    public String args;
    public boolean enabled;

    public abstract boolean execute(TaskScript taskItem, ActorHolder holderItem);

    public final String getSegment(int index) {
        int p0 = 0;
        int next;
        while ((next = args.indexOf("%#%", p0)) >= 0 && --index >= 0) {
            p0 = next + "%#%".length();
        }
        if (next < 0) {
            return args.substring(p0, args.length());
        }
        return args.substring(p0, next);
    }
}
