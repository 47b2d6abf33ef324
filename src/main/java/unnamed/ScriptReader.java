/*
 * Parses a binary task script from a DataInputStream into Command objects. The stream starts with
 * a task count (short) and a repeat flag (byte). One command follows per task: a type byte, then
 * operands whose types and order that type fixes. Operands are written as decimal text joined by
 * "%#%" into the command's args string, so ScriptCommand and ConditionGroup read them back by
 * position. Types 14 and 16 nest, reading child commands recursively until readTask returns null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScriptReader {
    public static boolean endNextRequested;
    public boolean endRequested;
    public TaskScript taskScript;
    /**
     * Holds the top-level commands in stream order. Nested children live inside their groups, not
     * here.
     */
    public Vector tasks = null;
    /**
     * Set from the header byte, where any nonzero value means true.
     */
    public boolean repeats;
    public int count;

    /**
     * The whole stream is parsed during construction, so tasks is filled once this returns. Read
     * errors are printed, not thrown.
     */
    public ScriptReader(TaskScript taskScript, DataInputStream dis) {
        this.taskScript = taskScript;
        readTasks(dis);
    }


    /**
     * Always returns true. An exception stops parsing and leaves tasks with the commands read so
     * far, or null if the header itself failed.
     */
    private boolean readTasks(DataInputStream dis) {
        try {
            // readShort returns a signed big-endian short. A negative count makes the Vector
            // constructor throw, and the catch below absorbs it.
            int taskCount = dis.readShort();
            repeats = (dis.readByte() != 0);
            tasks = new Vector(taskCount);
            boolean endMarkPending = true;
            for (int i = 0; i < taskCount; i++) {
                int type;
                // 116 marks the end of the task list
                if ((type = dis.readByte()) == 116) {
                    endMarkPending = false;
                    break;
                }
                tasks.addElement(readTask(type, dis));
            }
            // If all taskCount commands are read without meeting the end mark, one more byte must
            // be that mark. Otherwise only a message is printed, and the tasks already read are
            // kept.
            if (endMarkPending && dis.readByte() != 116) {
                System.out.println("task SP read error");
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns null for any type without a case, 116 included, after reading nothing more, and
     * group parsing relies on that to stop. Operands carry no tags, so each case must read exactly
     * the bytes that were written, or every later command is misread.
     */
    private Command readTask(int cmdType, DataInputStream dis) throws IOException {

        StringBuffer buffer = new StringBuffer();
        Command command = null;


        switch (cmdType) {
            // Args are signed decimal text. A short 300 and a byte 2 give "300%#%2", and a byte
            // 0xFF reads as -1.
            case 7:

                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readByte());

                command = new ScriptCommand(cmdType, buffer.toString(), this);
                break;
            // A single byte operand, so the args string has no separator.
            case 19:
            case 23:
                buffer.append(dis.readByte());

                command = new ScriptCommand(cmdType, buffer.toString(), this);
                break;
            // Cases 9, 10 and 12 share this layout: a byte followed by four shorts.
            case 9:
                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            // Four shorts with no leading byte.
            case 22:
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            case 21:
                buffer.append(dis.readByte());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            // The fields line up with the segments that ConditionGroup.compare reads: the name
            // string, the comparison code byte (0 to 5), the threshold short, and a short passed
            // to evaluateQuery.
            case 16: {

                buffer.append(readString(dis));
                buffer.append("%#%");
                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());

                ConditionGroup conditionGroup = new ConditionGroup(cmdType, buffer.toString());
                command = conditionGroup;

                // Nested commands follow until an unknown type ends the group
                Command child;
                // Each nested read consumes its own type byte. The byte that ends the group is
                // consumed too and belongs to no command.
                while ((child = readTask(dis.readByte(), dis)) != null) {
                    conditionGroup.children.addElement(child);
                }

                break;
            }
            // Two shorts, then two length-prefixed strings. Case 6 below has one short before its
            // two strings.
            case 26:

                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(readString(dis));
                buffer.append("%#%");
                buffer.append(readString(dis));

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            case 10:
                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            // Types 20 and 4 carry no operands and get an empty args string.
            case 20:

                command = new ScriptCommand(cmdType, "", this);


                break;
            // A plain group with empty args: only children, ended the same way as type 16.
            case 14: {

                CommandGroup group = new CommandGroup(cmdType, "");
                command = group;

                Command child;
                while ((child = readTask(dis.readByte(), dis)) != null) {
                    group.children.addElement(child);
                }


                break;
            }
            case 13:

                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            case 12:

                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            // The largest layout has 11 fields: a byte, eight shorts, then two length-prefixed
            // strings.
            case 5:

                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(readString(dis));
                buffer.append("%#%");
                buffer.append(readString(dis));

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            case 25:
                buffer.append(dis.readByte());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            case 18:
                buffer.append(dis.readByte());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            case 2:
                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readShort());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            // A byte, a short, then one string. A failed string read adds the text "null", because
            // StringBuffer.append writes that for a null String.
            case 11:
                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(readString(dis));

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            case 24:
                buffer.append(dis.readShort());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            case 3:

                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            // Two shorts, then two bytes, the reverse of the layouts that start with a byte.
            case 1:

                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readByte());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            // Seven fields whose types alternate (byte, three shorts, two bytes, short), so the
            // read order here must match the stream exactly.
            case 8:

                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readByte());
                buffer.append("%#%");
                buffer.append(dis.readShort());

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            case 6:
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(readString(dis));
                buffer.append("%#%");
                buffer.append(readString(dis));

                command = new ScriptCommand(cmdType, buffer.toString(), this);


                break;
            case 4:

                command = new ScriptCommand(cmdType, "", this);


                break;
            // Three shorts.
            case 0:

                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());
                buffer.append("%#%");
                buffer.append(dis.readShort());

                command = new ScriptCommand(cmdType, buffer.toString(), this);
                break;
        }

        return command;
    }

    /**
     * The length is one unsigned byte, so a string holds at most 255 bytes, and a length of 0
     * gives an empty string. If reading or decoding fails, the stack trace is printed and null is
     * returned.
     */
    private static String readString(DataInputStream dis) {
        String s = null;

        try {
            // Length-prefixed UTF-8 string
            byte[] buffer = new byte[dis.readUnsignedByte()];
            dis.read(buffer);
            s = new String(buffer, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }
}
