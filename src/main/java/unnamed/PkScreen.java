/*
 * Runs a challenge screen in which the player picks an opponent from lists fetched through an
 * MBoxClient, pays a stake and watches a scripted duel whose outcome is rolled from the two
 * scores. activate() reads its settings, reward table, dialogs and texts from /bin/pk.bin, loads
 * images and panels, creates the client with this object as its listener, and builds scoreRows
 * from the party; deactivate() releases what activate() loaded. update() is a per-tick state
 * machine: state 1 is a four-entry menu, state 0 waits until notify() sets ready (or a timeout)
 * and then jumps to nextState, state 3 browses slots and confirms the stake, state 5 plays the
 * duel text, and state 6 shows the outcome. notify() handles the client's replies by setting
 * ready, players and myInfo, or by queueing result messages through showResult(). When the client
 * has no user info, a score summed from the party's stats by calcScore() is used.
 */
package unnamed;

import Engine.Midlet;

import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.InfoListener;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PkScreen
  extends Component implements InfoListener
{
  /**
   * Strings loaded from the file and used by fixed index (16 to 35 in this class), so the file
   * must supply at least 36 of them.
   */
  private String[] texts;
  /**
   * Pixel width of each entry of texts, same index, cached at load for centring.
   */
  private short[] textWidths;
  /**
   * Upper bound for pickIndex in state 2; the lower bound is 0.
   */
  private static int maxCount = 10;

  private MBoxClient client;
  private short appId;
  private short zoneId;
  private String accessToken;
  private String backgroundName;
  private String bannerName;
  private String myName;
  private String opponentName;
  private ImageBank imageBank;
  /**
   * Replaced in activate() by one array of lines per dialog read from the file; the duel uses
   * indexes 0 to 4 after a win and 5 to 9 after a loss.
   */
  private String[][] dialogs = new String[10][];
  /**
   * Screen state driven by update() and drawn by paint(); nextState is where state 0 goes once
   * ready is set or the wait times out.
   */
  private int state;
  private int nextState;
  private int menuIndex;
  private int visibleLines = 1;
  private int timer;
  private boolean textDone;
  /**
   * Set by notify() when a reply arrives; cleared before each request so state 0 knows to wait.
   */
  private boolean ready;
  private boolean win;
  private boolean awaitingData;
  private int dialogIndex;
  private int scrollLine;
  private int idleTicks;
  /**
   * Index into players of the chosen opponent, or -1 when none is chosen.
   */
  private int selectedPlayer = -1;
  private int subState;
  private int stake;
  private int animTicks;
  private int pickIndex;
  private String[] lines;
  private PlayerInfo[] players;
  private UserInfo myInfo;
  /**
   * Each row starts with a weight out of 100, followed by the item ids that row can give.
   */
  private short[][] rewardTable;
  /**
   * Items won in the last duel, ended by the first -1.
   */
  private short[] rewards = new short[10];
  private Image backImage;
  /**
   * Cycles 0 to 3; paint() uses animFrame >> 1, so offsets and marker frames alternate every two
   * ticks.
   */
  private byte animFrame;
  /**
   * Index into slots (0 to 3); the client is asked for list number selectedSlot + 1.
   */
  private byte selectedSlot;
  private CharacterSlot[] slots;
  private OptionPanel resultPanel;
  private OptionPanel rewardPanel;
  private OptionPanel messagePanel;
  private OptionPanel loginPanel;
  private Image mapImage;
  private ImageBank bgBank;
  private Image bannerImage;
  /**
   * One int[10] per party member, filled by buildScoreRows() and summed through calcScore().
   */
  private Vector scoreRows;
  private int myScore;

  // Builds one row per party member: id, a constant, then selected stats.
  private void buildScoreRows()
  {
    // Cleared first so a rebuild does not append the party a second time.
    this.scoreRows.removeAllElements();
    // Maps row columns 2 to 9 onto stat indexes: row[2]=stats[2], row[3]=stats[4],
    // row[4]=stats[7], row[5]=stats[8], row[6]=stats[11], row[7]=stats[12], row[8]=stats[10],
    // row[9]=stats[9].
    int[] cols = { 2, 4, 7, 8, 11, 12, 10, 9 };

    int[] row = null;
    Vector party = this.game.scriptEngine.partyMembers;
    for (int i = 0; i < party.size(); i++) {
      PlayerRecord rec = (PlayerRecord)party.elementAt(i);
      row = new int[10];
      row[0] = rec.id;
      row[1] = 10;

      for (int col = 2; col < 10; col++) {
        int src = cols[(col - 2)];
        row[col] = rec.stats[src];
      }
      this.scoreRows.addElement(row);
    }
  }

  public final void activate()
  {
    // The reads must follow the file's layout exactly: two shorts, three strings, the reward rows,
    // the dialogs, then the texts, each group preceded by a byte count.
    GameUtil.beginRead("/bin/pk.bin");
    this.appId = GameUtil.readShort();
    this.zoneId = GameUtil.readShort();
    this.accessToken = GameUtil.readString();
    this.backgroundName = GameUtil.readString();
    this.bannerName = GameUtil.readString();
    byte count = GameUtil.readByte();
    this.rewardTable = new short[count][];
    for (int i = 0; i < count; i++) {
      this.rewardTable[i] = GameUtil.readShortArray();
    }
    count = GameUtil.readByte();
    this.dialogs = new String[count][];
    for (int i = 0; i < count; i++) {
      // Each dialog string is split on ';' and '/', and only the first row of the result is kept
      // as the dialog's lines.
      String[][] table = GameUtil.split(GameUtil.readString(), ';', '/');
      this.dialogs[i] = table[0];
    }
    count = GameUtil.readByte();
    this.texts = new String[count];
    this.textWidths = new short[count];
    for (int i = 0; i < count; i++) {
      this.texts[i] = GameUtil.readString();
      this.textWidths[i] = (short)GameUtil.stringWidth(this.texts[i]);
    }

    GameUtil.endRead();
    this.imageBank = new ImageBank();
    this.imageBank.load("904");
    this.bgBank = new ImageBank();
    this.bgBank.load(this.backgroundName);
    this.mapImage = ResourceLoader.getCachedImage("mappic/1000");
    this.backImage = ResourceLoader.getCachedImage("system/9");
    this.bannerImage = ResourceLoader.getCachedImage(this.bannerName);

    // Every activation starts on the menu with the first entry selected and no reply pending.
    this.visibleLines = 1;
    this.timer = 0;
    this.menuIndex = 0;
    this.textDone = false;
    this.ready = false;
    this.state = 1;

    Midlet midlet = Midlet.instance;
    // The client is given this screen as its InfoListener, so its replies arrive in notify(); the
    // screen size 240 by 320 matches the clip paint() uses.
    this.client = new MBoxClient(midlet, 
      Display.getDisplay(midlet), 
      Display.getDisplay(midlet).getCurrent(), 
      this, 240, 320, -6, -7, this.zoneId, this.appId, this.accessToken);
    // Only two rectangles (frames 4 and 5 of sprite set 1) are read, and all four slots receive
    // the same two arrays, so they share one geometry.
    this.slots = new CharacterSlot[4];
    short[][] rects = new short[3][4];
    byte[] idx = { 4, 5 };
    for (int i = 0; i < idx.length; i++) {
      GameUtil.readRect(this.imageBank, 1, 
        idx[i], rects[i]);
    }
    for (int i = 0; i < this.slots.length; i++) {
      this.slots[i] = new CharacterSlot(rects[0], rects[1], 
        null, false);
    }

    rects = new short[2][4];
    idx[0] = 0;
    idx[1] = 1;
    for (int i = 0; i < 2; i++) {
      GameUtil.readRect(this.imageBank, 4, 
        idx[i], rects[i]);
    }
    // The confirm, reward, message and login panels take their two rectangles from sprite sets 4,
    // 7, 8 and 2 of the same bank.
    this.resultPanel = new OptionPanel(rects[0], 
      rects[1]);

    rects = new short[2][4];
    idx[0] = 1;
    idx[1] = 2;
    for (int i = 0; i < 2; i++) {
      GameUtil.readRect(this.imageBank, 7, 
        idx[i], rects[i]);
    }
    this.rewardPanel = new OptionPanel(rects[0], 
      rects[1]);

    rects = new short[2][4];
    idx[0] = 1;
    idx[1] = 2;
    for (int i = 0; i < 2; i++) {
      GameUtil.readRect(this.imageBank, 8, 
        idx[i], rects[i]);
    }
    this.messagePanel = new OptionPanel(rects[0], 
      rects[1]);
    this.messagePanel.setText(this.texts[25]);

    rects = new short[2][4];
    idx[0] = 0;
    idx[1] = 1;
    for (int i = 0; i < 2; i++) {
      GameUtil.readRect(this.imageBank, 2, 
        idx[i], rects[i]);
    }
    this.loginPanel = new OptionPanel(rects[0], 
      rects[1]);
    this.loginPanel.setText(this.texts[16]);
    // Starts on the third slot, so the first list request asks for list 3.
    this.selectedSlot = 2;
    this.game.setBusy(true);
    // What the exits (back, too little gold) give back: one pendingCount. No script command can
    // leave the counts so.
    this.game.scriptEngine.pendingCount++;
    // the duel is drawn over the map it was opened from, which its switch of state hid
    this.game.map.visible = true;
    // Built at activation so the menu's upload and the duel odds can use the local score straight
    // away.
    this.scoreRows = new Vector();
    buildScoreRows();
  }

  /**
   * Undoes activate() by releasing the image banks, images and panels it loaded and clearing the
   * busy flag it set.
   */
  public final void deactivate()
  {
    this.imageBank.release();
    this.imageBank = null;
    this.bgBank.release();
    this.bgBank = null;
    ResourceLoader.unloadImage("mappic/1000");
    this.mapImage = null;
    ResourceLoader.unloadImage("system/9");
    this.backImage = null;
    ResourceLoader.unloadImage(this.bannerName);
    this.bannerImage = null;
    this.rewardPanel.release();
    this.rewardPanel = null;
    this.messagePanel.release();
    this.messagePanel = null;
    this.resultPanel.release();
    this.resultPanel = null;
    this.loginPanel.release();
    this.loginPanel = null;
    // Releases the four slots created in activate().
    for (int i = 0; i < 4; i++) {
      this.slots[i].release();
    }
    this.slots = null;
    this.client = null;
    this.scoreRows = null;
    this.game.setBusy(false);
    // every exit's `37 2 comes here before its `103, which brings activeCount from -1 to 0
    this.game.scriptEngine.activeCount--;
  }

  public final void paint(Graphics graphics)
  {
    // Resets the full-screen clip each frame, since the duel text in state 5 narrows it.
    graphics.setClip(0, 0, 240, 320);
    this.game.map.paint(graphics);

    // Shared buffer that every readRect and moduleRect call overwrites, so each use reads its
    // rectangle again just before drawing.
    short[] box = GameUtil.positions;

    switch (this.state) {
    case 0:
      GameUtil.drawSprite(graphics, this.imageBank, 3, 1);
      GameUtil.readRect(this.imageBank, 3, 0, box);
      GameUtil.drawText(graphics, this.texts[17], 
        box[0] + (this.animFrame >> 1), box[1]);
      break;
    case 1:
      GameUtil.drawSprite(graphics, this.imageBank, 0, 6);
      // The rectangle of the current menu entry (module 0 to 3) places the cursor image; anchor 20
      // is TOP|LEFT.
      GameUtil.moduleRect(this.imageBank, 
        0, 0 + this.menuIndex, box);
      graphics.drawImage(this.backImage, 
        box[0] + (this.animFrame >> 1), 
        box[1] + (this.animFrame >> 1), 20);
      break;
    case 2:
      // The login panel is drawn only while no user info has arrived.
      if (this.myInfo == null) {
        GameUtil.drawSprite(graphics, this.imageBank, 2, 2);
        this.loginPanel.paint(graphics);
      }
      break;
    case 3:
      switch (this.subState) {
      case 0:
        GameUtil.drawSprite(graphics, this.imageBank, 1, 8);
        GameUtil.readRect(this.imageBank, 1, 
          0 + this.selectedSlot, box);
        // The slot marker alternates between frames 9 and 10 of the bank.
        GameUtil.drawSpriteAt(graphics, this.imageBank, 
          9 + (this.animFrame >> 1), 0, false, box[0], 
          box[1]);
        this.slots[this.selectedSlot].paint(graphics);
        break;
      case 1:
        GameUtil.drawSprite(graphics, this.imageBank, 4, 5);
        GameUtil.readRect(this.imageBank, 4, 2, box);
        this.resultPanel.paint(graphics);
        GameUtil.readRect(this.imageBank, 4, 2, box);
        graphics.setColor(GameUtil.textColor);
        graphics.setClip(0, 0, 240, 320);
        String label = new StringBuffer().append(this.texts[18]).append(this.stake).append(
          this.texts[21]).toString();
        GameUtil.drawText(graphics, label, 
          box[0] + (box[2] - GameUtil.stringWidth(label) >> 1), 
          box[1]);
      }

      break;
    case 5:
      graphics.setColor(0);
      graphics.drawImage(this.mapImage, 0, 0, 20);
      this.bgBank.paint(graphics, 120, 160);
      GameUtil.drawSprite(graphics, this.imageBank, 5, 1);
      // The counter advances per paint, so the names are shown for the first 49 frames drawn and
      // the dialog text after that.
      this.animTicks += 1;
      if (this.animTicks < 50) {
        GameUtil.drawSprite(graphics, this.imageBank, 6, 2);
        GameUtil.readRect(this.imageBank, 6, 0, box);
        // Right-aligns the player's name in its box and left-aligns the opponent's name.
        GameUtil.drawText(graphics, this.myName, box[0] + box[2] - 
          GameUtil.stringWidth(this.myName), 
          box[1]);
        GameUtil.readRect(this.imageBank, 6, 1, box);
        GameUtil.drawText(graphics, this.opponentName, 
          box[0], box[1]);
      } else {
        if (this.bannerImage != null) {
          GameUtil.moduleRect(this.imageBank, 5, 0, box);
          // Anchor 36 is BOTTOM|LEFT, so the banner sits above the module's corner.
          graphics.drawImage(this.bannerImage, box[0], box[1], 36);
        }
        GameUtil.readRect(this.imageBank, 5, 0, box);
        int textY = box[1];
        graphics.setClip(box[0], box[1], box[2], box[3]);
        // Draws from scrollLine on, but only lines below visibleLines, which update() raises one
        // at a time.
        for (int line = this.scrollLine; line < this.dialogs[this.dialogIndex].length; line++) {
          if (line < this.visibleLines) {
            int textX = box[0];
            for (int ci = 0; ci < this.lines[line].length(); ci++) {
              char ch;
              // "\b" and "\c" switch the text colour
              if ((ch = this.lines[line].charAt(ci)) == '\\') {
                switch (this.lines[line].charAt(ci + 1)) {
                case 'b':
                  graphics.setColor(GameUtil.highlightColor);
                  break;
                case 'c':
                  graphics.setColor(GameUtil.textColor);
                }

                // Skips the code letter after the backslash so it is not drawn.
                ci++;
              } else {
                graphics.drawChar(ch, textX, textY, 
                  20);
                int w = GameUtil.charWidth(ch);
                // Wraps when one more character of the same width would pass the right edge; rows
                // are 18 pixels apart.
                if ((textX += w) + w > 
                  box[0] + box[2]) {
                  textX = box[0];
                  textY += 18;
                }
                if (textY + 18 > 
                  box[1] + box[3]) {
                  // On reaching the bottom of the box, the current line becomes the first drawn on
                  // later frames.
                  this.scrollLine = line;
                  textY = 0;
                }
              }
            }
            // Each dialog line starts on a new row.
            textY += 18;
          }
        }
      }break;
    case 6:
      if (this.win) {
        GameUtil.drawSprite(graphics, this.imageBank, 7, 5);
        GameUtil.readRect(this.imageBank, 7, 0, box);
        // Centres the win title horizontally and vertically, taking 18 pixels as the text height.
        GameUtil.drawText(graphics, this.texts[19], 
          box[0] + (box[2] - this.textWidths[19] >> 1), 
          box[1] + (box[3] - 18 >> 1));
        this.rewardPanel.paint(graphics);
      } else {
        GameUtil.drawSprite(graphics, this.imageBank, 8, 4);
        GameUtil.readRect(this.imageBank, 8, 0, box);
        GameUtil.drawText(graphics, this.texts[24], 
          box[0] + (box[2] - this.textWidths[24] >> 1), 
          box[1]);
        this.messagePanel.paint(graphics);
      }
      break;
    case 4:
    }
  }

  /**
   * Handles input in state 6. Key 64 goes back to slot browsing without uploading. Keys 16 and 32
   * upload the score only after a win, with the opponent's uid and score; the reply reaches
   * notify(), and showResult() then returns the screen to state 3.
   */
  private void submitScore()
  {
    if (KeyInput.getKey() != 0) {
      switch (KeyInput.getKey()) {
      case 64:
        this.state = 3;
        this.subState = 0;
        this.selectedPlayer = -1;
        break;
      case 16:
      case 32:
        if (this.win) {
          this.myScore = 0;
          // The server's score is preferred; the local sum, capped at 99999, is used only without
          // user info.
          if (this.client.getUserInfo() != null)
            this.myScore = this.client.getUserInfo().score;
          else {
            for (int i = 0; i < this.scoreRows.size(); i++) {
              int[] row = (int[])this.scoreRows.elementAt(i);
              this.myScore += calcScore(row);
            }
            if (this.myScore > 99999) {
              this.myScore = 99999;
            }
          }
          this.client.uploadUserData(this.myScore, 
            this.players[this.selectedPlayer].uid, this.players[this.selectedPlayer].score, 
            1, "", "", "");
        }
        break;
      }
      KeyInput.consume();
    }
  }

  /**
   * slot is a 1-based slot number (selectedSlot + 1), or -1 when the slot did not change. Slots 1 and
   * 2 require user info. Otherwise the slot's list is requested, and state 0 waits for it before
   * returning to state 3.
   */
  private void requestSlotList(final int slot) {
    if (slot == -1)
      return;
    if (((slot == 1) || (slot == 2)) && 
      (this.client.getUserInfo() == null)) {
      this.game.scriptEngine.showMessage(-1, this.texts[26], null, 
        true, 0);
      return;
    }
    // Asks for the chosen list, with the same arguments 20 and 1 used elsewhere, and waits in
    // state 0; notify() type 9 fills the slot.
    this.client.requestPlayerInfo(slot, 20, 
      1);
    this.ready = false;
    this.state = 0;
    this.nextState = 3;
    KeyInput.consume(); }

  public final void update()
  {
    // Per-tick input and state handling. Nothing advances, not even animFrame or the reply
    // timeout, while the message box is not idle.
    if (!this.game.scriptEngine.messageBox.isIdle()) {
      return;
    }
    // Wraps 0,1,2,3,0, giving the two-tick marker animation.
    this.animFrame++;
    this.animFrame %= 4;
    switch (this.state) {
    case 0:
      // waiting for a server reply
      if (this.ready) {
        this.idleTicks = 0;
        this.state = this.nextState;
        return;
      }
      // After 192 ticks with no reply, the screen moves to nextState anyway and shows texts[29].
      if (++this.idleTicks > 192) {
        this.idleTicks = 0;
        this.state = this.nextState;
        this.game.scriptEngine.showMessage(-1, this.texts[29], null, true, 0);
        return;
      }
      break;
    case 1:
      if (KeyInput.getKey() != 0) {
        switch (KeyInput.getKey()) {
        case 1:
          // Wraps upward from entry 0 to entry 3; key 2 wraps 3 back to 0.
          if (--this.menuIndex < 0) {
            this.menuIndex = 3;
          }
          break;
        case 2:
          this.menuIndex++;
          this.menuIndex %= 4;
          break;
        case 16:
        case 32:
          switch (this.menuIndex) {
          case 0:
            // Entry 0 uploads the local party score, capped at 99999, with no opponent.
            this.myScore = 0;
            for (int i = 0; i < this.scoreRows.size(); i++) {
              int[] row = (int[])this.scoreRows.elementAt(i);
              this.myScore += calcScore(row);
            }
            if (this.myScore > 99999) {
              this.myScore = 99999;
            }
            this.client.uploadUserData(this.myScore, "", 0, 0, "", "", "");
            break;
          case 1:
            // When logged in but without user info, data 1001 is fetched first; awaitingData makes
            // notify() type 7 request the player list afterwards.
            if (this.client.isLogin() && this.client.getUserInfo() == null) {
              this.awaitingData = true;
              this.client.requestData(1001);
              this.ready = false;
              this.state = 0;
              this.nextState = 2;
              break;
            }
            // Reuses a player list the client already holds instead of asking again.
            if (this.client.getPlayersInfo() != null && this.client.getPlayersInfo().length != 0) {
              this.players = this.client.getPlayersInfo();
              this.state = 3;
            } else {
              this.client.requestPlayerInfo(this.selectedSlot + 1, 20, 1);
              this.ready = false;
              this.state = 0;
              this.nextState = 3;
            }
            this.subState = 0;
            this.selectedPlayer = -1;
            break;
          case 2:
            this.client.startMBox(1, 12);
            break;
          case 3:
            this.client.startMBox(1, 10);
            break;
          default:
            break;
          }
          break;
        case 64:
          // Key 64 leaves through the same pending-count and script sequence as state 7.
          this.game.scriptEngine.pendingCount--;
          this.game.scriptEngine.queueScript(new String[] { "`103" }, true);
          this.game.scriptEngine.queueScript(new String[] { "`37", String.valueOf(ScriptEngine.STATE_MAP) }, true);
          KeyInput.consume();
          break;
        default:
          break;
        }
        KeyInput.consume();
      }
      return;
    case 2:
      if (KeyInput.getKey() != 0) {
        switch (KeyInput.getKey()) {
        case 1:
          if (--this.pickIndex < 0) {
            this.pickIndex = 0;
          }
          break;
        case 2:
          // pickIndex stays within 0 to maxCount.
          if (++this.pickIndex > maxCount) {
            this.pickIndex = maxCount;
          }
          break;
        case 64:
          this.state = 1;
          break;
        default:
          break;
        }
        KeyInput.consume();
      }
      return;
    case 3:
      switch (this.subState) {
      case 0:
        {
          int slot = -1;
          // Key codes 4 and 8 move the slot with wrap-around and request that slot's list. Any
          // other key leaves slot at -1, so requestSlotList does nothing.
          switch (KeyInput.getKey()) {
          case 4:
            this.selectedSlot--;
            if (this.selectedSlot < 0) {
              this.selectedSlot = (byte)(this.slots.length - 1);
            }
            slot = this.selectedSlot + 1;
            break;
          case 8:
            this.selectedSlot++;
            this.selectedSlot %= this.slots.length;
            slot = this.selectedSlot + 1;
            break;
          default:
            // With no move key, the slot's own state decides: in state 2 the slot's index picks
            // the opponent, and in state 3 the screen returns to the menu. slot is still -1 here,
            // so the requestSlotList calls on these paths do nothing.
            switch (this.slots[this.selectedSlot].getState()) {
            case 2:
              if (this.players != null && this.players.length != 0) {
                this.selectedPlayer = this.slots[this.selectedSlot].index;
                PlayerInfo info = this.players[this.selectedPlayer];
                this.ready = false;
                this.subState = 1;
                this.pickIndex = 0;
                // The score shown to the player is the server score when available, otherwise the
                // capped local sum.
                if (this.client.getUserInfo() == null) {
                  this.myScore = 0;
                  for (int i = 0; i < this.scoreRows.size(); i++) {
                    int[] row = (int[])this.scoreRows.elementAt(i);
                    this.myScore += calcScore(row);
                  }
                  if (this.myScore > 99999) {
                    this.myScore = 99999;
                  }
                } else {
                  this.myScore = this.client.getUserInfo().score;
                }
                // The stake is 300 plus GameUtil.randomInt(100).
                this.stake = 300 + GameUtil.randomInt(100);
                String[] sexes = { "\u672a\u77e5", "\u5973", "\u7537" };
                StringBuffer buffer = new StringBuffer();
                // Line breaks are written as the two characters backslash and n, as in the loaded
                // texts.
                buffer.append("\u662f\u5426\u6311\u6218\uff1a").append(info.nickName).append("\\n");
                buffer.append(this.texts[6]).append(info.age).append("      ");
                // info.sex indexes the three-entry sexes array.
                buffer.append(this.texts[7]).append(sexes[info.sex]).append("\\n");
                buffer.append("\u5bf9\u624b\u79ef\u5206").append(info.score).append("\\n");
                buffer.append("\u6211\u65b9\u79ef\u5206").append(this.myScore).append("\\n");
                // the strength hint always uses the locally computed score
                this.myScore = 0;
                for (int i = 0; i < this.scoreRows.size(); i++) {
                  int[] row = (int[])this.scoreRows.elementAt(i);
                  this.myScore += calcScore(row);
                }
                if (this.myScore > 99999) {
                  this.myScore = 99999;
                }
                // A gap of more than 100 picks one of two hints by which side is higher; for
                // example, opponent 500 against local 350 gives a gap of 150 with the opponent
                // higher. Otherwise the third hint is used.
                if (Math.abs(info.score - this.myScore) > 100) {
                  buffer.append(info.score > this.myScore
                    ? "\u5bf9\u624b\u5f88\u5f3a\u5927\uff0c\u80dc\u7b97\u6e3a\u832b"
                    : "\u5bf9\u624b\u5f88\u5f31\uff0c\u80dc\u7b97\u5f88\u5927");
                } else {
                  buffer.append("\u52bf\u5747\u529b\u654c");
                }
                this.resultPanel.setText(buffer.toString());
                requestSlotList(slot);
                return;
              }
              this.game.scriptEngine.showMessage(-1, "\u5bf9\u624b\u4fe1\u606f\u4e3a\u7a7a", null, true, 0);
              requestSlotList(slot);
              return;
            case 3:
              this.state = 1;
              requestSlotList(slot);
              return;
            default:
              requestSlotList(slot);
              return;
            }
          }
          requestSlotList(slot);
          return;
        }
      case 1:
        // Panel result 1 accepts the stake and 2 cancels back to browsing; any other value keeps
        // waiting.
        switch (this.resultPanel.result()) {
        case 1:
          // Without enough gold, the screen exits through the insufficient-funds script.
          if (this.game.scriptEngine.gold < this.stake) {
            this.game.scriptEngine.pendingCount--;
            this.game.scriptEngine.queueScript(new String[] { "`103" }, true);
            this.game.scriptEngine.purchaseResult = 0;
            this.game.scriptEngine.callScript(GameUtil.insufficientFundsScript);
          } else {
            this.myScore = 0;
            int score = this.players[this.selectedPlayer].score;
            if (this.client.getUserInfo() != null) {
              this.myScore = this.client.getUserInfo().score;
            } else {
              for (int i = 0; i < this.scoreRows.size(); i++) {
                int[] row = (int[])this.scoreRows.elementAt(i);
                this.myScore += calcScore(row);
              }
            }
            // win chance in percent, 50 plus the score difference
            int chance;
            // For example, myScore 420 against 400 gives 70; a lead of 50 or more clamps to 100,
            // and a deficit of 50 or more clamps to 0.
            if ((chance = 50 + (this.myScore - score)) > 100) {
              chance = 100;
            } else if (chance < 0) {
              chance = 0;
            }
            this.win = GameUtil.randomInt(100) < chance;
            this.state = 5;
            this.animTicks = 0;
            this.timer = 0;
            this.visibleLines = 1;
            this.scrollLine = 0;
            this.textDone = false;
            this.lines = null;
            // Win dialogs start at index 0 and loss dialogs at 5, with randomInt(5) added to
            // either base.
            this.dialogIndex = this.win ? GameUtil.randomInt(5) : 5 + GameUtil.randomInt(5);
            this.lines = new String[this.dialogs[this.dialogIndex].length];
            // The \b and \c markers make paint() draw the name in the highlight colour and then
            // switch back.
            this.myName = this.client.getUserInfo() == null ? null
              : new StringBuffer().append("\\b")
                .append(this.client.getUserInfo().nickName).append("\\c").toString();
            if (this.myName == null || this.myName == "") {
              this.myName = this.texts[34];
            }
            for (int i = 0; i < this.dialogs[this.dialogIndex].length; i++) {
              // #A is replaced first and #B in a second pass, so every line is complete before
              // state 5 draws it.
              this.lines[i] = GameUtil.replaceToken(this.dialogs[this.dialogIndex][i], "#A", this.myName);
            }
            this.opponentName = this.players[this.selectedPlayer].nickName;
            if (this.opponentName != null && this.opponentName.length() != 0) {
              this.opponentName = new StringBuffer().append("\\b").append(this.opponentName).append("\\c")
                .toString();
            } else {
              this.opponentName = this.texts[35];
            }
            for (int i = 0; i < this.lines.length; i++) {
              this.lines[i] = GameUtil.replaceToken(this.lines[i], "#B", this.opponentName);
            }
            // The stake is taken now; any winnings are paid later in showResult().
            this.game.scriptEngine.addMoney(-this.stake, false);
          }
          if (this.ready && this.selectedPlayer != -1) {
            this.subState = 1;
            return;
          }
          return;
        case 2:
          this.subState = 0;
          this.selectedPlayer = -1;
          return;
        default:
          return;
        }
      default:
        break;
      }
      return;
    case 5:
      // Animates the background bank while the dialog plays.
      this.bgBank.update();
      if (this.textDone) {
        this.textDone = false;
        this.state = 6;
        if (this.win) {
          // Clears the list so that only items picked in this duel appear.
          for (int i = 0; i < this.rewards.length; i++) {
            this.rewards[i] = -1;
          }
          // pick a reward row by weight, then a random item from that row
          for (int i = 0; i <= 0; i++) {
            int roll = GameUtil.randomInt(100);
            int sum = 0;
            int row;
            for (row = 0; row < this.rewardTable.length; row++) {
              sum += this.rewardTable[row][0];
              if (roll < sum) {
                break;
              }
            }
            this.rewards[i] = this.rewardTable[row][GameUtil.randomInt(this.rewardTable[row].length - 1) + 1];
          }
          StringBuffer buffer = new StringBuffer();
          // The panel shows twice the stake; a stake of 350 shows 700.
          buffer.append(this.texts[20]).append("\\n").append("    ").append(this.stake << 1)
            .append(this.texts[21]).append("\\n").append(this.texts[22]).append("\\n");
          for (int i = 0; i < this.rewards.length && this.rewards[i] != -1; i++) {
            buffer.append("    ").append(ResourceLoader.getItem(this.rewards[i]).name).append("\\n");
          }
          this.rewardPanel.setText(buffer.toString());
          return;
        }
        break;
      }
      // One more line becomes visible every 61 ticks; a 3-line dialog goes from 1 to 4 visible
      // lines and is done after about 183 ticks, and the next tick moves to state 6.
      if (++this.timer > 60) {
        this.timer = 0;
        if (++this.visibleLines == this.dialogs[this.dialogIndex].length + 1) {
          this.textDone = true;
          return;
        }
      }
      break;
    case 6:
      submitScore();
      return;
    case 7:
      // Only key 64 is handled here, and it is left unconsumed otherwise.
      if (KeyInput.getKey() == 64) {
        this.game.scriptEngine.pendingCount--;
        this.game.scriptEngine.queueScript(new String[] { "`103" }, true);
        this.game.scriptEngine.queueScript(new String[] { "`37", String.valueOf(ScriptEngine.STATE_MAP) }, true);
        KeyInput.consume();
      }
      break;
    default:
      break;
    }
  }

  /**
   * Integer division truncates before each multiply; with row[2..5] = 250, 1200, 85, 40 and
   * row[7..9] = 3, 4, 5, the score is 25+60+16+20+12 = 133. row[0], row[1] and row[6] are not
   * counted.
   */
  private static int calcScore(int[] row)
  {
    return row[2] / 10 + row[3] / 100 * 5 + (row[4] / 10 << 1) + row[5] / 10 * 5 + 
      row[7] + row[8] + row[9];
  }

  /**
   * Queues a message comparing myScore with the server's stored score: capped, below the previous
   * best (with that best shown), or texts[30]. In state 6 it also pays twice the stake and grants
   * the picked items through ResourceLoader.addValue when rewards[0] holds one, then returns to
   * slot browsing.
   */
  private void showResult()
  {
    if (this.myScore >= 99999) {
      this.game.scriptEngine.queueScript(new String[] { "`76", "您的积分已经达到最大值" }, false);
    } else if (this.myScore < this.client.getUserInfo().score) {
      this.game.scriptEngine.queueScript(new String[] { "`76", "您的本次积分低于上次最高积分，请继续努力!\\n您最高积分为:" + this.client.getUserInfo().score }, false);
    }
    else {
      this.game.scriptEngine.queueScript(new String[] { "`76", this.texts[30] }, false);
    }if (this.state == 6) {
      this.game.scriptEngine.queueScript(new String[] { "`76", this.texts[31] }, false);

      if (this.rewards[0] != -1) {
        StringBuffer buffer = new StringBuffer("获得:\\n");
        this.game.scriptEngine.addMoney(this.stake << 1, false);

        buffer.append(new StringBuffer().append(this.stake << 1).append("\\d").append("\\n").toString());

        for (int i = 0; (i < this.rewards.length) && (this.rewards[i] != -1); i++) {
          if (i != 0)
            buffer.append("\\n");
          ResourceLoader.addValue(this.rewards[i], 1);
          buffer.append(ResourceLoader.getItem(this.rewards[i]).name);
        }
        this.game.scriptEngine.queueScript(new String[] { "`76", buffer.toString() }, false);
      }

      this.state = 3;
      this.subState = 0;
      this.selectedPlayer = -1;
    }
  }

  /**
   * Handles client replies by type. Types 10 and 3 are upload results, 8 confirms the chosen
   * opponent, 9 delivers a player list and 7 delivers user data. Each of them except type 3, 10
   * and 8 on failure releases a state 0 wait by setting ready.
   */
  public final void notify(int type, ResponseInfo info)
  {
    switch (type) {
    case 10:
    case 3:
      {
        int code = info.getCode();
        if (code == 0) {
          // Releases the wait only when state 0 would lead to slot browsing or the menu.
          if ((this.nextState == 3) || (this.nextState == 1))
          {
            this.ready = true;
          }
          // Without user info, showResult() is deferred: data 1001 is requested and the type 7
          // reply calls it.
          if ((this.client.isLogin()) && (this.client.getUserInfo() == null)) {
            this.client.requestData(1001);
            return;
          }
          showResult();
        } else if (code == -1) {
          // A failure while an opponent is chosen on the browse screen drops the choice and ends
          // the wait.
          if ((this.nextState == 3) && (this.subState == 0) && 
            (this.selectedPlayer != -1)) {
            this.game.scriptEngine.showMessage(-1, this.texts[32], 
              null, true, 0);
            this.selectedPlayer = -1;
            this.ready = true;
          }

          if (this.state == 6) {
            this.game.scriptEngine.showMessage(-1, this.texts[33], 
              null, true, 0);
          }
        }
        break;
      }
    case 8:
      if (info.getCode() == 0) {
        // Moves to the confirm panel only when browsing with an opponent chosen.
        if ((this.nextState != 3) || (this.subState != 0) || 
          (this.selectedPlayer == -1))
          return;
        this.subState = 1;
        this.ready = true;
      }
      break;
    case 9:
      this.ready = true;
      this.players = null;
      this.players = this.client.getPlayersInfo();
      if ((this.players != null) && (this.players.length > 0)) {
        Vector rows = new Vector();
        StringBuffer buffer = new StringBuffer();
        // Rows are added in players order, so a slot's index selects the same entry in players in
        // update().
        for (int i = 0; i < this.players.length; i++) {
          buffer.append(this.players[i].nickName).append("    ").append(this.players[i].score);
          rows.addElement(new TextItem(0, 0, buffer.toString(), null, 0, null, new short[] { -1 }));
          buffer.delete(0, buffer.length());
        }
        this.slots[this.selectedSlot].setItems(rows, true); return;
      }
      // An empty or missing list marks the current slot empty.
      this.slots[this.selectedSlot].setEmpty(true);
      break;
    case 7:
      {
        int code = info.getCode();
        this.ready = true;
        if (code == 0) {
          this.myInfo = this.client.getUserInfo();
          // When the request came from menu entry 1, the player list is requested next and state 0
          // waits for it again.
          if (this.awaitingData) {
            this.awaitingData = false;
            this.client.requestPlayerInfo(this.selectedSlot + 1, 20, 
              1);
            this.ready = false;
            this.state = 0;
            this.nextState = 3;
            this.subState = 0;
            this.selectedPlayer = -1;
          } else {
            showResult();
          }
        } else {
          if (code == -1) {
            this.myInfo = null;
          }
        }
        break;
      }
    default:
      break;
    }
  }
}
