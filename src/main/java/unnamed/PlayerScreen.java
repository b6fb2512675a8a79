package unnamed;

import java.util.Vector;

/**
 * The battle screen (state 1): the party members and the enemies of one fight.
 */
public class PlayerScreen extends Component {

    /** Party members first, then enemies (PlayerRecord). */
    public Vector members = new Vector();
    public boolean canEscape;
    public short battleId;
    public boolean bossBattle;
    public short background;
    public boolean revivePending;
    public boolean reviveAll;

    public void addMember(PlayerRecord record) {
        members.addElement(record);
    }
}
