package unnamed;

import java.util.Vector;

/**
 * A list of commands, each a String[] whose first token names the command: the engine's queue,
 * a script of the script table, or an actor's own script.
 */
public final class Script {

    public Vector commands = new Vector();
    /**
     * The next command of an actor's script; ScriptBehavior advances it.
     */
    public int index;
    /**
     * Bit 1 is set once the script has been handed out to run; it is saved with the game.
     */
    public byte flags;

    public void add(String[] command) {
        commands.addElement(command);
    }

    /**
     * Takes the first command off the list; null when it is empty.
     */
    public String[] next() {
        if (commands.size() == 0) {
            return null;
        }
        String[] command = (String[]) commands.elementAt(0);
        commands.removeElementAt(0);
        return command;
    }

    public String[] at(int i) {
        return (String[]) commands.elementAt(i);
    }

    public void clear() {
        commands.removeAllElements();
    }

    public String[][] getCommands() {
        flags |= 1;
        String[][] list = new String[commands.size()][];
        commands.copyInto(list);
        return list;
    }
}
