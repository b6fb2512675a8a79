/*
 * Runs the game's command scripts and keeps the global game data: script variables, switch bits,
 * text variables, gold, gems, the party and its reserve, and four screen states it switches
 * between. Each update it resolves a pending purchase, drives the message box and menu, and
 * advances effects. Only while activeCount is not positive and no wait runs does it hand queued
 * commands through runScript to executeCommand, whose false return makes the rest of the queue
 * wait. Argument expressions are split on spaces, resolved by evaluateArgs and reduced by
 * GameUtil.evalList. activate must run first; loadScene builds maps and saveOrLoad persists state.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Receives activate, keyPressed, update and paint like any Component. It forwards keyPressed,
 * update and paint to whichever of its four screen states is current, after handling billing, the
 * menu, the message box and effects itself.
 */
public final class ScriptEngine extends Component {

    // state indices
    public static final int STATE_MAIN = 0;
    /**
     * STATE_PLAYER is the screen startBattle fills with party members and enemies before switching
     * to it; all four constants index the states array and are stored in stateIndex.
     */
    public static final int STATE_PLAYER = 1;
    /**
     * STATE_MAP shows game.map; changeState plays mapTrack when entering it.
     */
    public static final int STATE_MAP = 2;
    /**
     * STATE_PK is entered through command 111; changes into or out of it, like those of
     * STATE_MAIN, never show the loading screen.
     */
    public static final int STATE_PK = 3;

    /**
     * Number of open 49 blocks; intStack and branchMatched hold one entry per level.
     */
    private byte blockDepth;
    /**
     * Parallel to branchMatched: entry blockDepth - 1 holds the value the innermost 49 block was
     * opened with, which 19 compares against and closeBlock pops.
     */
    private IntStack intStack = new IntStack(5);
    /**
     * Each element is an Integer, 0 until a 19 or 22 in that block matches and 1 after; once it is
     * 1, further 19 and 22 lines in the block do nothing, so execution runs on through them.
     */
    private Vector branchMatched = new Vector();
    /**
     * Snapshot of activeCount > 0, taken in update just before it decides whether to run queued
     * commands.
     */
    private boolean wasActive;
    /**
     * Holds the script queue while above zero: update runs commands only when it is zero or less.
     * Purchases, camera pans, command 98, command 103 and blocking sprite effects raise it; a
     * billing result and a blocking particle reaching its target lower it. The open menu is
     * updated only when it is exactly 1.
     */
    public short activeCount;
    /**
     * Positive values are ticks left to wait and drop by one per update; a negative value waits
     * for the sprite of actor -waitTicks - 1 to finish. Zero means no wait.
     */
    public short waitTicks;
    /**
     * Cleared by update each time it starts running queued commands.
     */
    public boolean waitingInput;
    /**
     * Counts holds that also freeze actors: while it is above zero update sets
     * Actor.movementEnabled to false, and sets it back to true once the count is zero again.
     */
    public short pendingCount;
    /**
     * Tracks whether update has already switched actor movement off, so the static flag is only
     * written when pendingCount crosses zero.
     */
    public boolean actorsHalted;
    /**
     * Set whenever runScript hands a command to executeCommand; checkTrigger clears it first and
     * reads it afterwards to learn whether the trigger's script executed anything.
     */
    private boolean commandRan;
    /**
     * Each entry is a tokenized command, a String[] whose first token names the command. runScript
     * takes commands from the front with next, and queueScript can put new commands ahead of those
     * already waiting.
     */
    private Script commandQueue = new Script();
    /**
     * Six slots written by command 11; -1 is the starting value of every slot.
     */
    public byte[] hotkeyScripts = {-1, -1, -1, -1, -1, -1};
    /**
     * Changed through addMoney, which clamps it to 0..9999999; scripts read it through name 87 and
     * set it through an 87 assignment.
     */
    public int gold;
    /**
     * Changed through addGems, which clamps it to 0..99999; name 30 reads it and a 30 assignment
     * sets it.
     */
    public int gems;
    /**
     * Script integers, created by a 13 declaration, written by 13 assignments, read by 13 lookups
     * and %% placeholders, and replaced by the array stored in a save when one is loaded.
     */
    private int[] variables;
    /**
     * One bit per switch, packed as (n + 7) / 8 bytes for n switches, so 20 switches take 3 bytes.
     * 28 assignments write bits; 28 lookups and openShop read them.
     */
    public byte[] switchBits;
    /**
     * Script strings, all set to empty strings by a 104 declaration and written by 104
     * assignments; AA placeholders insert them into messages.
     */
    private String[] textVars;
    /**
     * Set to 1 by a paid or already owned purchase and to 0 by a failed one; menu choices and 44
     * assignments also store values here, and name 44 reads it back.
     */
    public int purchaseResult;
    /**
     * Ids from command 75, or null when that command has no arguments.
     */
    public short[] selectedIds;
    /**
     * Slot 0..2 last loaded; a save with slot -1 reuses it. RecordStore ids start at 1, so slot n
     * lives in record n + 1.
     */
    private byte saveSlot;
    /**
     * Created in activate and released in deactivate; update and paint use it, so activate must
     * have run before them.
     */
    public MessageBox messageBox;
    /**
     * Created in activate; update drives and paint draws it while open, and paint draws the HUD
     * from its bank while it is closed.
     */
    public MenuScreen menuScreen;
    // active party members
    public Vector partyMembers = new Vector();
    // party members kept aside
    private Vector reserveMembers = new Vector();
    /**
     * Sounds started through setSound, with the name as both key and value, so a name is loaded at
     * most once and all of them can be stopped together.
     */
    private Hashtable soundsPlaying;
    /**
     * Images tracked by setMusic under the same name-as-key scheme, so setMusic(null, false) can
     * unload every one.
     */
    private Hashtable loadedImages;
    /**
     * Shared Billing.instance, created on the first activate; while its pending flag is set,
     * input, updates and painting of everything else are suspended.
     */
    private Billing billing;
    /**
     * One-slot wrapper reused by queueScript to treat a single String[] command as a list; each
     * such call overwrites it.
     */
    private Object[] argsBuffer = new Object[1];
    /**
     * Indexed by the STATE_ constants and filled once in activate.
     */
    private Component[] states;
    /**
     * Target of the forwarded keyPressed, update and paint calls; changeState deactivates the old
     * one before activating the new one.
     */
    private Component currentState;
    /**
     * Guards activate's setup so that later activate calls do nothing.
     */
    private boolean initialized;
    /**
     * True only while changeState runs; update skips currentState.update meanwhile.
     */
    private boolean busy;
    /**
     * -1 after the first activate until the first changeState; otherwise one of the STATE_
     * constants. Each TimedEffect records it as the scene the effect belongs to.
     */
    private byte stateIndex;
    /**
     * Target of the running changeState, used for the loading-screen and track choices.
     */
    private int pendingState;
    /**
     * Engine-level effects, kept sorted by id by addTimedEffect; map-level ones live in
     * game.map.effects. loadScene disposes all of them.
     */
    private Vector timedEffects;
    /**
     * Set by command 38 and cleared by loadScene.
     */
    public boolean shaking;
    /**
     * Offsets drawn from GameUtil.randomInt(4) on each update while shaking; paint translates by
     * them and undoes the translation before the HUD.
     */
    private byte shakeX;
    private byte shakeY;
    /**
     * When false, paint skips the HUD and the menu; command 109 sets it and loadScene turns it
     * back on.
     */
    public boolean showHud = true;
    /**
     * Track for the map state, set by command 39; -1 stops the music.
     */
    private short mapTrack = -1;
    /**
     * Picks which column localize reads and is readable through name 120; set by command 120.
     */
    public byte textVariant;
    /**
     * Cleared at the start of every update; while the menu is closed, paint draws the HUD sprite
     * only when this is true.
     */
    public boolean refreshFlag;
    /**
     * Created by the first 116 command that adds a particle, and set back to null by
     * clearParticles.
     */
    private Vector particles;
    /**
     * Created by the first 126 command that adds an effect, and set back to null when 126 clears
     * them or loadScene runs.
     */
    private Vector spriteEffects;

    /**
     * Calls the audio only when the requested track differs from the current one or another track
     * is queued. Any other track is handed to audio.play; -1 stops playback and records that
     * nothing is current.
     */
    public final void setTrack(int track) {
        // avoid redundant state changes when already in the requested mode.
        if (game.audio.track != track || game.audio.queued != -1) {
            if (track != -1) {
                game.audio.play(track, -1);
            } else {
                game.audio.stop();
                game.audio.track = -1;
            }
        }
    }

    /**
     * Releases what activate and loadScene set up, in order: it stops every map actor, drops the
     * tile map's target, tiles and image, then the message box arrow, the menu bank and the player
     * screen, and finally sounds, tracked images and engine effects. Afterwards game.map,
     * messageBox and menuScreen are null.
     */
    public final void deactivate() {
        // stop all actors
        GameMap map = this.game.map;
        for (int i = 0; i < map.sprites.size(); i++) {
            ((Actor) map.sprites.elementAt(i)).stop();
        }
        // release map resources
        TileMap tileMap;
        (tileMap = map.viewport).target = null;
        tileMap.tiles = null;
        ResourceLoader.unloadImage(tileMap.imageName);
        tileMap.image = null;
        this.game.map = null;
        // release message box and menu screen
        MessageBox msgBox;
        (msgBox = this.messageBox).host = null;
        msgBox.arrow.release();
        msgBox.arrow = null;
        this.messageBox = null;
        MenuScreen menu;
        (menu = this.menuScreen).bank.release();
        menu.bank = null;
        this.menuScreen = null;
        this.game.playerScreen = null;
        // clear sounds, images and timed effects
        setSound(null, false);
        soundsPlaying = null;
        setMusic(null, false);
        loadedImages = null;
        // Effects are disposed without finish, as resetEffects does.
        for (int i = 0; i < timedEffects.size(); i++) {
            ((TimedEffect) timedEffects.elementAt(i)).dispose();
        }
        timedEffects = null;
    }

    /**
     * Takes its page from the first argument: pages 0, 1 and 2 open menu states 6, 13 and 36, so
     * `107 1 opens state 13. Any other page throws, and runScript's catch skips the command.
     */
    private void openMenu(String[] string) {
        byte page = (byte) Integer.parseInt(string[1]);
        byte[] pages = {6, 13, 36};
        menuScreen.setState(pages[page]);
        menuScreen.refresh();
    }

    /**
     * Fills the shop menu in state 11. Arguments are item ids up to a token ending in '|', then
     * triples of list index, switch number and a third value. A row stays only while its switch
     * bit is set, and rows that stay carry the item id in place of the index. When no row stays,
     * rows becomes null.
     */
    private void openShop(String[] string) {
        menuScreen.setState(11);
        menuScreen.refresh();
        Vector vector = new Vector();
        int i = 1;
        menuScreen.rows = new Vector();
        for (; i < string.length; i++) {
            // A token ending in '|' closes the id list and is itself not read as an id.
            if (string[i].endsWith("|")) {
                i++;
                break;
            }
            vector.addElement(ResourceLoader.getItem(Integer.parseInt(string[i])));
        }
        // Rows are read three tokens at a time, starting just after the separator.
        for (; i < string.length; i += 3) {
            short show = (short) Integer.parseInt(string[i]);
            short item = (short) Integer.parseInt(string[i + 1]);
            short availability = (short) Integer.parseInt(string[i + 2]);
            menuScreen.rows.addElement(new short[]{show, item, availability});
        }
        int rows;
        // Sorts rows by their first value, largest first, swapping whenever a later row's value is
        // bigger.
        if ((rows = menuScreen.rows.size()) > 1) {
            for (int first = 0; first < rows - 1; first++) {
                for (int second = first; second < rows; second++) {
                    short[] rowA = (short[]) menuScreen.rows.elementAt(first);
                    short[] rowB = (short[]) menuScreen.rows.elementAt(second);
                    if (rowA[0] < rowB[0]) {
                        menuScreen.rows.setElementAt(rowB, first);
                        menuScreen.rows.setElementAt(rowA, second);
                    }
                }
            }
        }
        if (rows > 0) {
            // Rows whose switch is set swap their list index for the id of the item at that index;
            // this must happen before any element is removed from vector, while the indexes still
            // match it.
            for (int index = 0; index < rows; index++) {
                short[] row = (short[]) menuScreen.rows.elementAt(index);
                if (GameUtil.isSet(switchBits, row[1])) {
                    row[0] = (short) ((TextItem) vector.elementAt(row[0])).id;
                }
            }
            // Rows whose switch is clear are removed together with their item. Because rows are in
            // descending index order, each removal hits a higher index than any later one, so the
            // remaining indexes stay valid: with items A, B, C and clear rows for 2 and 0, C goes
            // first and A is still at 0.
            int index = 0;
            while (index < menuScreen.rows.size()) {
                short[] row = (short[]) menuScreen.rows.elementAt(index);
                if (!GameUtil.isSet(switchBits, row[1])) {
                    vector.removeElementAt(row[0]);
                    menuScreen.rows.removeElementAt(index);
                    continue;
                }
                index++;
            }
        }
        // An empty row list becomes null.
        if (menuScreen.rows.size() <= 0) {
            menuScreen.rows = null;
        }
        // The filtered items go into the shop list.
        menuScreen.itemList.setItems(vector, true);
    }

    /**
     * Opens gem shop state 34 with shopTag from the first argument. If the menu is closed after
     * refresh, nothing is listed; otherwise the items ResourceLoader.getItems collects for {1} are
     * kept only when kinds[1] is 4, then sorted and shown.
     */
    private void openGemShop(String[] string) {
        menuScreen.shopTag = (short) Integer.parseInt(string[1]);
        menuScreen.setState(34);
        menuScreen.refresh();
        if (menuScreen.isClosed()) {
            return;
        }
        Vector items = new Vector();
        ResourceLoader.getItems(new short[]{1}, items);
        int index = 0;
        while (index < items.size()) {
            if (((TextItem) items.elementAt(index)).kinds[1] != 4) {
                items.removeElementAt(index);
                continue;
            }
            index++;
        }
        GameUtil.sortItems(items);
        menuScreen.gemItemList.setItems(items, true);
    }

    /**
     * Switches to another screen state. The loading screen is shown only when neither the old nor
     * the new state is main or pk, a state was already set, and the change is not player to map;
     * map to player shows it, player to map does not. It picks the track, deactivates the old
     * state, then activates the new one. Exceptions end the change early; finally always consumes
     * keys, clears busy and hides the loading screen.
     */
    private void changeState(int state) {
        busy = true;
        try {
            this.pendingState = state;
            if (pendingState != STATE_MAIN && pendingState != STATE_PK && stateIndex != STATE_MAIN && stateIndex != STATE_PK
                    && (stateIndex != STATE_PLAYER || pendingState != STATE_MAP) && stateIndex != -1) {
                game.setLoading(true);
            }
            // Main plays track 0 only until MainScreen.initDone is set; entering pk leaves the
            // music as it is.
            switch (pendingState) {
                case STATE_MAIN -> {
                    if (!MainScreen.initDone) {
                        setTrack(0);
                    }
                }
                case STATE_PLAYER -> setTrack(1);
                // mapTrack comes from command 39; -1 stops the music.
                case STATE_MAP -> setTrack(mapTrack);
                default -> {
                }
            }
            // On the first call stateIndex is -1 and there is nothing to deactivate.
            if (stateIndex != -1 && currentState != null) {
                currentState.deactivate();
            }
            stateIndex = (byte) state;
            currentState = states[state];
            if (currentState != null) {
                currentState.activate();
            }
        } catch (Exception exception) {
            return;
        } finally {
            KeyInput.consume();
            busy = false;
            game.setLoading(false);
        }
    }

    /**
     * Runs its setup once: it loads scripts, items, actor infos and map events, creates the menu,
     * the message box, the engine tables and the four screens, registers the named behaviors that
     * actors look up, and fills states. It then queues `40 to enter the main state and a
     * background effect `9 50 of kind GameUtil.startEffectKind, so the first updates start the
     * game through the script queue.
     */
    public final void activate() {
        if (!initialized) {
            initialized = true;
            // -1 tells changeState there is no previous state to leave.
            stateIndex = -1;
            ResourceLoader.cache.clear();
            ResourceLoader.initScripts();
            ResourceLoader.initItems();
            ResourceLoader.initActorInfos();
            ResourceLoader.initMapEvents();
            menuScreen = new MenuScreen(this);
            messageBox = new MessageBox(this);
            timedEffects = new Vector();
            partyMembers = new Vector();
            soundsPlaying = new Hashtable();
            loadedImages = new Hashtable();
            if (Billing.instance == null) {
                Billing.instance = new Billing();
            }
            billing = Billing.instance;
            ResourceLoader.addBehavior("still", new Behavior(this.game));
            ResourceLoader.addBehavior("manual", new InputBehavior(this.game));
            ResourceLoader.addBehavior("auto", new AutoBehavior(this.game));
            ResourceLoader.addBehavior("serial", new ScriptBehavior(this.game));
            this.game.playerScreen = new PlayerScreen();
            this.game.map = new GameMap();
            this.game.mainScreen = new MainScreen();
            this.game.pkScreen = new PkScreen();
            ResourceLoader.addBehavior("chase", new ChaseBehavior(this.game));
            // Each screen gets the game reference right after creation, before any state change
            // can activate it.
            this.game.playerScreen.game = this.game;
            this.game.map.game = this.game;
            this.game.mainScreen.game = this.game;
            this.game.pkScreen.game = this.game;
            states = new Component[4];
            states[STATE_MAIN] = this.game.mainScreen;
            states[STATE_PLAYER] = this.game.playerScreen;
            states[STATE_MAP] = this.game.map;
            states[STATE_PK] = this.game.pkScreen;
            commandQueue.add(new String[]{"`40"});
            commandQueue.add(new String[]{"`9", "50", Integer.toString(GameUtil.startEffectKind), "1"});
            ResourceLoader.loadSound("6");
            ResourceLoader.loadImage("sprite/6", true);
        }
    }

    /**
     * Sets or adds, then clamps to 0..9999999: with gold at 9999990, adding 20 gives 9999999, and
     * setting -5 gives 0.
     */
    public final void addMoney(int amount, boolean set) {
        if (set) {
            gold = amount;
        } else {
            gold += amount;
        }
        if (gold < 0) {
            gold = 0;
        }
        if (gold > 9999999) {
            gold = 9999999;
        }
    }

    /**
     * Same as addMoney with the range 0..99999: 99990 gems plus 50 gives 99999.
     */
    public final void addGems(int amount, boolean set) {
        if (set) {
            gems = amount;
        } else {
            gems += amount;
        }
        if (gems < 0) {
            gems = 0;
        }
        if (gems > 99999) {
            gems = 99999;
        }
    }

    /**
     * Starts a purchase of itemId and reports whether the script may continue at once. An owned
     * item with skipIfOwned set succeeds immediately with purchaseResult 1. Otherwise it saves the
     * mute state and mutes audio, raises activeCount and pendingCount so scripts and actors wait,
     * and hands the request to billing.payment. update resolves it later, restores both counts and
     * the mute state, and sets purchaseResult.
     */
    private boolean requestPurchase(int itemId, boolean skipIfOwned) {
        // already bought items succeed at once
        if (skipIfOwned && GameUtil.isSet(this.billing.flags, itemId)) {
            purchaseResult = 1;
            return true;
        }
        Audio audio = Midlet.game.audio;
        billing.savedMuted = audio.muted;
        audio.setMuted(true);
        billing.itemId = itemId;
        activeCount++;
        pendingCount++;
        billing.pending = true;
        // The code comes from Midlet.getString under the key SMS-Billing-Code followed by the item
        // id, for example SMS-Billing-Code5 for item 5.
        billing.setCode(Midlet.getString(new StringBuffer().append("SMS-Billing-Code").append(billing.itemId).toString()));
        // The last argument is true when a limit is set and billing.count has reached it; a limit
        // of -1 means there is none.
        billing.payment.doBwPay(Integer.parseInt(billing.appId), billing.itemId, billing.code, true,
                billing.limit != -1 && billing.count >= billing.limit);
        // When the game is not connected the busy indicator is shown, and update hides it again
        // once the purchase ends.
        billing.started = Midlet.game.isConnected();
        if (!billing.started) {
            Midlet.game.setBusy(true);
        }
        billing.startTime = System.currentTimeMillis();
        // false makes runScript stop, so the commands after 67 wait until update has resolved the
        // purchase and lowered activeCount.
        return false;
    }

    /**
     * Loads slot when save is false and saves to slot when save is true. Both directions use the
     * same field order: flag byte, timestamp, variables, switch bits, text variables, map id,
     * player sprite name, x, y, direction, frame, variant, marked flag, pose, item, script and
     * event state, gold, gems, then party and reserve members as id plus record data. A load
     * returns false for an empty or unreadable slot; otherwise both return true.
     */
    public final boolean saveOrLoad(int slot, boolean save) {
        if (!save) {
            this.saveSlot = (byte) slot;
            short mapId;
            short spriteX;
            short spriteY;
            byte direction;
            try {
                // Opening without create throws when the store does not exist yet, and the catch
                // then returns false.
                RecordStore record = RecordStore.openRecordStore("rpg2_v2_record", false);
                byte[] data = record.getRecord(this.saveSlot + 1);
                record.closeRecordStore();
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis;
                // A leading 0 marks an empty slot, as written by the save path for unused slots.
                if ((dis = new DataInputStream(bais)).readByte() == 0) {
                    return false;
                }
                // The save timestamp is only needed by getSaveSummaries.
                dis.readUTF();
                this.variables = new int[dis.readShort()];
                for (int i = 0; i < this.variables.length; i++) {
                    this.variables[i] = dis.readInt();
                }
                this.switchBits = new byte[dis.readShort()];
                for (int i = 0; i < this.switchBits.length; i++) {
                    this.switchBits[i] = dis.readByte();
                }
                this.textVars = new String[dis.readShort()];
                for (int i = 0; i < this.textVars.length; i++) {
                    this.textVars[i] = dis.readUTF();
                }
                mapId = dis.readShort();
                String spriteName = dis.readUTF();
                spriteX = dis.readShort();
                spriteY = dis.readShort();
                direction = dis.readByte();
                // The frame byte is read past and not restored.
                dis.readByte();
                // The player sprite is set by name before variant, marked flag and animation state
                // are applied to game.map.player.
                this.game.map.setPlayerSprite(spriteName);
                this.game.map.player.variant = dis.readByte();
                this.game.map.player.setMarked(dis.readByte() == 1);
                this.game.map.player.setAnimState(dis.readByte());
                ResourceLoader.readItemState(dis);
                ResourceLoader.readScriptState(dis);
                ResourceLoader.readEventState(dis);
                this.gold = dis.readInt();
                this.gems = dis.readInt();
                byte memberCount = dis.readByte();
                // Party and reserve lists are cleared and rebuilt from new PlayerRecords, each
                // filled by load.
                this.partyMembers.removeAllElements();
                for (int i = 0; i < memberCount; i++) {
                    short memberId = dis.readShort();
                    PlayerRecord playerRecord;
                    (playerRecord = new PlayerRecord(memberId, false)).load(dis);
                    this.partyMembers.addElement(playerRecord);
                }
                byte reserveCount = dis.readByte();
                this.reserveMembers.removeAllElements();
                for (int i = 0; i < reserveCount; i++) {
                    short memberId = dis.readShort();
                    PlayerRecord playerRecord;
                    (playerRecord = new PlayerRecord(memberId, false)).load(dis);
                    this.reserveMembers.addElement(playerRecord);
                }
                dis.close();
                bais.close();
            } catch (Exception exception) {
                return false;
            }
            // Reached only after every read succeeded. The scene is loaded at the stored position,
            // script 1 is queued ahead of the scene's own start scripts, and the map state is
            // entered.
            loadScene(mapId, spriteX, spriteY, direction);
            callScript(1);
            changeState(STATE_MAP);
            return true;
        }
        String message;
        // Saving is allowed only where the current scene's file set saveAllowed to 1; elsewhere
        // message 27 is shown and nothing is written.
        if (this.game.map.saveAllowed == 1) {
            // -1 reuses the slot last loaded.
            if (slot == -1) {
                slot = this.saveSlot;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            try {
                // 1 marks the slot as used.
                dos.writeByte(1);
                dos.writeUTF(GameUtil.formatTime(System.currentTimeMillis()));
                dos.writeShort(this.variables.length);
                for (int i = 0; i < this.variables.length; i++) {
                    dos.writeInt(this.variables[i]);
                }
                dos.writeShort(this.switchBits.length);
                for (int i = 0; i < this.switchBits.length; i++) {
                    dos.writeByte(this.switchBits[i]);
                }
                dos.writeShort(this.textVars.length);
                for (int i = 0; i < this.textVars.length; i++) {
                    dos.writeUTF(this.textVars[i]);
                }
                dos.writeShort(this.game.map.mapId);
                Actor player = this.game.map.player;
                dos.writeUTF(player.sprite.name);
                dos.writeShort(player.posX);
                dos.writeShort(player.posY);
                dos.writeByte(player.direction);
                // Written so the layout matches the load path, which reads past it.
                dos.writeByte(player.frame);
                dos.writeByte(player.variant);
                dos.writeByte(player.marked ? 1 : 0);
                dos.writeByte(player.pose);
                ResourceLoader.writeItemState(dos);
                ResourceLoader.writeScriptState(dos);
                ResourceLoader.writeEventState(dos);
                dos.writeInt(this.gold);
                dos.writeInt(this.gems);
                dos.writeByte(this.partyMembers.size());
                for (int i = 0; i < this.partyMembers.size(); i++) {
                    PlayerRecord record = (PlayerRecord) this.partyMembers.elementAt(i);
                    dos.writeShort(record.id);
                    record.save(dos);
                }
                dos.writeByte(this.reserveMembers.size());
                for (int i = 0; i < this.reserveMembers.size(); i++) {
                    PlayerRecord record = (PlayerRecord) this.reserveMembers.elementAt(i);
                    dos.writeShort(record.id);
                    record.save(dos);
                }
                // The bytes are taken before the streams close.
                byte[] data = baos.toByteArray();
                dos.close();
                baos.close();
                RecordStore record = RecordStore.openRecordStore("rpg2_v2_record", true);
                // Slot 0..2 becomes record id 1..3.
                slot++;
                // With all three records present, the slot is overwritten in place.
                if (record.getNumRecords() >= 3) {
                    record.setRecord(slot, data, 0, data.length);
                } else {
                    // create all three slots, empty ones hold a single zero byte
                    for (int i = 1; i <= 3; i++) {
                        if (i == slot) {
                            record.addRecord(data, 0, data.length);
                        } else {
                            record.addRecord(new byte[]{0}, 0, 1);
                        }
                    }
                }
                record.closeRecordStore();
            } catch (Exception exception) {
            }
            // Message 26 follows any save attempt, including one whose writing threw.
            message = GameUtil.messages[26];
        } else {
            message = GameUtil.messages[27];
        }
        // The message closes by itself, and the method returns true for any save request.
        showMessage(-1, message, null, true, 0);
        return true;
    }

    /**
     * While a purchase is pending, keys go only to the payment screen, and only once it has been
     * up for more than a second; every key is consumed. Otherwise the key goes to the current
     * state.
     */
    public final void keyPressed(int key) {
        if (billing.pending) {
            if (System.currentTimeMillis() - billing.startTime > 1000L) {
                billing.payment.keyPressed(Midlet.game.getGameAction(key));
            }
            KeyInput.consume();
        }
        if (billing.pending) {
            return;
        }
        if (currentState != null) {
            currentState.keyPressed(key);
        }
    }

    /**
     * Drains commandQueue until it is empty or a command returns false. 47 and 49 are handled here
     * without executeCommand, and commands whose name codes to -1 are dropped. Exceptions from a
     * command are swallowed and the queue moves on to the next one.
     */
    private void runScript() {
        if (commandQueue != null) {
            while (commandQueue.commands.size() > 0) {
                String[] args = commandQueue.next();
                int commandCode;
                if ((commandCode = GameUtil.commandCode(args[0])) != -1) {
                    if (commandCode == 47) {
                        // conditional block: skip to the matching end when false
                        int depth = 1;
                        if (evalExpression(args[1]) == 0) {
                            String[] skipped;
                            while ((skipped = commandQueue.next()) != null) {
                                if (GameUtil.commandCode(skipped[0]) == 47) {
                                    depth++;
                                } else if (GameUtil.commandCode(skipped[0]) == 48) {
                                    depth--;
                                }
                                if (depth == 0) {
                                    break;
                                }
                            }
                        }
                        continue;
                    }
                    // Opens a block. The value of args[1] is pushed on intStack, and a fresh 0 in
                    // branchMatched records that no branch has matched yet; both stacks grow with
                    // blockDepth.
                    if (commandCode == 49) {
                        int value = evalExpression(args[1]);
                        intStack.push(value);
                        branchMatched.addElement(new Integer(0));
                        blockDepth++;
                        continue;
                    }
                    // Marks that at least one command executed; checkTrigger relies on this.
                    commandRan = true;
                    boolean keepRunning = true;
                    try {
                        keepRunning = executeCommand(commandCode, args);
                    } catch (Exception ex) {
                    }
                    // A false result from a command leaves the rest of the queue for a later
                    // update.
                    if (!keepRunning) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Adds commands to commandQueue and returns false only for null or empty input. With
     * appendToCurrentQueue the waiting commands are taken out first and put back after the new
     * ones, so the new commands run first: queue [x, y] plus [a] becomes [a, x, y]. Without it,
     * new commands go to the end.
     */
    public final boolean queueScript(Object[] scripts, boolean appendToCurrentQueue) {
        if (scripts != null && scripts.length > 0) {
            // a single command is wrapped into a one-element list
            if (scripts instanceof String[]) {
                argsBuffer[0] = scripts;
                scripts = argsBuffer;
            }
            Object[] backupQueue = null;
            // Emptying the queue with next and re-adding it afterwards is how the new commands get
            // in front.
            if (appendToCurrentQueue && commandQueue.commands.size() > 0) {
                backupQueue = new Object[commandQueue.commands.size()];
                for (int i = 0; i < backupQueue.length; i++) {
                    backupQueue[i] = commandQueue.next();
                }
            }
            for (int i = 0; i < scripts.length; i++) {
                String[] args;
                int commandCode = GameUtil.commandCode((args = (String[]) scripts[i])[0]);
                // Outside the main state, a scene change (6) or battle start (70) is preceded by a
                // blocking background effect with id 50, of kind 0 or 8 respectively, so the
                // effect plays before the command.
                if (stateIndex != STATE_MAIN && (commandCode == 6 || commandCode == 70)) {
                    if (commandCode == 6) {
                        commandQueue.add(new String[]{"`9", "50", "0", "1", "1"});
                    } else if (commandCode == 70) {
                        commandQueue.add(new String[]{"`9", "50", "8", "1", "1", "0", "16777215"});
                    }
                }
                commandQueue.add(args);
            }
            if (backupQueue != null) {
                for (int i = 0; i < backupQueue.length; i++) {
                    commandQueue.add((String[]) backupQueue[i]);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Queues a script ahead of the waiting commands. A negative id names a marker of the current
     * map, so -3 means marker 3; the scan runs from the last marker, so the most recently added
     * match wins. Other ids load the script from ResourceLoader.
     */
    public final void callScript(int scriptId) {
        String[][] scripts;
        if (scriptId < 0) {
            // negative ids refer to markers of the current map
            GameMap map = game.map;
            int markerId = -scriptId;
            Marker marker = null;
            for (int markerIndex = map.markers.size() - 1; markerIndex >= 0; markerIndex--) {
                Marker candidate = (Marker) map.markers.elementAt(markerIndex);
                if (candidate.id == markerId) {
                    marker = candidate;
                    break;
                }
            }
            scripts = marker.getCommands();
        } else {
            scripts = ResourceLoader.getScript(scriptId).getCommands();
        }
        queueScript(scripts, true);
    }

    /**
     * Creates an effect in the engine list when bg is true, or else in the map's list, after
     * disposing any effect there with the same id, and keeps the list sorted by ascending id. The
     * new effect remembers stateIndex, so paintEffects only draws it in that state.
     */
    private TimedEffect addTimedEffect(int id, int kind, boolean bg, boolean blocking, int color, int duration) {
        // replace any existing effect with the same id
        Vector cont = bg ? this.timedEffects : this.game.map.effects;
        for (int i = 0; i < cont.size(); i++) {
            TimedEffect existing;
            if ((existing = (TimedEffect) cont.elementAt(i)).id == id) {
                existing.dispose();
                cont.removeElementAt(i);
                break;
            }
        }
        TimedEffect effect = new TimedEffect(stateIndex, id, kind, blocking, color, duration);
        cont.addElement(effect);
        // sort effects by id
        if (cont.size() > 0) {
            // A simple exchange sort: with ids 7, 2, 5 it swaps 7 with 2, then 7 with 5, giving 2,
            // 5, 7.
            for (int first = 0; first < cont.size() - 1; first++) {
                for (int second = first; second < cont.size(); second++) {
                    TimedEffect effectA = (TimedEffect) cont.elementAt(first);
                    TimedEffect effectB = (TimedEffect) cont.elementAt(second);
                    if (effectA.id > effectB.id) {
                        cont.setElementAt(effectB, first);
                        cont.setElementAt(effectA, second);
                    }
                }
            }
        }
        return effect;
    }

    /**
     * Pops the innermost block. At depth 0 both stacks are cleared outright; otherwise the top
     * entry of each is dropped, so the enclosing block's value and matched flag become current
     * again.
     */
    private void closeBlock() {
        blockDepth--;
        if (blockDepth == 0) {
            branchMatched.removeAllElements();
            intStack.clear();
            return;
        }
        intStack.truncate(intStack.size - 1);
        branchMatched.removeElementAt(branchMatched.size() - 1);
    }

    /**
     * Runs one command. Returning true lets runScript carry on with the next command; reaching the
     * end returns false and holds the rest of the queue until a later update, which is how
     * message, animation, shop, battle and blocking effect commands make the script wait.
     */
    private boolean executeCommand(int cmd, String[] string) {
        switch (cmd) {
            // Shows message text with the id from the first argument, then falls to the final
            // false so the script waits.
            case 0 -> showMessage(Integer.parseInt(string[1]), string[2], null, false, 0);
            case 1 -> {
                // The whole text after the command name goes to runTextCommand, which handles
                // declarations and assignments.
                runTextCommand(string[1]);
                return true;
            }
            case 3 -> {
                // Spawns an actor from id, x and y, kind, direction from argument 6, layer, name
                // and behavior name; argument 5 is not read. Move type and speed fall back to
                // GameUtil defaults when absent. Kind 1 actors are also added to solidActors.
                byte id = (byte) Integer.parseInt(string[1]);
                int x = evalExpression(string[2]);
                int y = evalExpression(string[3]);
                byte kind = (byte) Integer.parseInt(string[4]);
                byte direction = (byte) evalExpression(string[6]);
                byte layer = (byte) Integer.parseInt(string[7]);
                String name = string[8];
                String behaviorName = string[9];
                byte moveType = GameUtil.defaultMoveType;
                if (string.length > 10) {
                    moveType = (byte) Integer.parseInt(string[10]);
                }
                byte speed = GameUtil.defaultSpeed;
                if (string.length > 11) {
                    speed = (byte) Integer.parseInt(string[11]);
                }
                GameMap map = game.map;
                Actor actor;
                (actor = new Actor(id, kind, layer, moveType, name, ResourceLoader.getBehavior(behaviorName), null, speed, null))
                        .setPosition(x, y, direction);
                map.sprites.addElement(actor);
                if (kind == 1) {
                    map.solidActors.addElement(actor);
                }
                return true;
            }
            case 4 -> {
                // Clears the queue and all open blocks. With argument 1, it queues `103 into the
                // emptied queue first.
                commandQueue.clear();
                if (string.length > 1 && Integer.parseInt(string[1]) == 1) {
                    queueScript(new String[]{"`103"}, false);
                }
                blockDepth = 0;
                intStack.clear();
                branchMatched.removeAllElements();
                return true;
            }
            case 5 -> {
                // With an argument other than 1 and no further arguments, it queues `5 0 0 and
                // then `9 9 0 1 1 in front of it, so `5 0 runs the blocking effect 9 first and
                // then `5 0 0, which has three tokens and does nothing. With no argument or with
                // 1, it queues effect 9 of kind 1 and gives the player control.
                if (string.length >= 2 && Integer.parseInt(string[1]) != 1) {
                    if (string.length < 3) {
                        game.scriptEngine.queueScript(new String[]{"`5", "0", "0"}, true);
                        game.scriptEngine.queueScript(new String[]{"`9", "9", "0", "1", "1"}, true);
                    }
                    return true;
                }
                game.scriptEngine.queueScript(new String[]{"`9", "9", "1", "1", "1"}, true);
                game.map.playerControl = true;
                return true;
            }
            case 6 -> {
                // Every argument is an expression: map id, x, y and direction.
                loadScene(evalExpression(string[1]), evalExpression(string[2]), evalExpression(string[3]), evalExpression(string[4]));
                return true;
            }
            case 7 -> {
                // Literal script id; negative ids reach map markers.
                callScript(Integer.parseInt(string[1]));
                return true;
            }
            case 8 -> {
                // Matching party members are added to reserveMembers and stay in partyMembers; without
                // an id every member is added.
                boolean all = string.length == 1;
                int id = string.length > 1 ? Integer.parseInt(string[1]) : -1;
                for (int i = 0; i < partyMembers.size(); i++) {
                    PlayerRecord record;
                    if ((record = (PlayerRecord) partyMembers.elementAt(i)).id == id || all) {
                        reserveMembers.addElement(record);
                        if (!all) {
                            return true;
                        }
                    }
                }
                return true;
            }
            case 9 -> {
                // Kind -1 finishes and removes the engine effect with this id; map effects are not
                // searched. Any other kind creates an effect with optional background, blocking,
                // color and duration arguments; duration defaults to 16777215.
                int id = Integer.parseInt(string[1]);
                int kind = Integer.parseInt(string[2]);
                boolean blocking = false;
                if (kind == -1) {
                    for (int i = 0; i < timedEffects.size(); i++) {
                        TimedEffect effect;
                        if ((effect = (TimedEffect) timedEffects.elementAt(i)).id == id) {
                            effect.finish();
                            effect.dispose();
                            timedEffects.removeElementAt(i);
                            break;
                        }
                    }
                } else {
                    int color = 0;
                    int duration = 16777215;
                    boolean background = false;
                    if (string.length > 3) {
                        background = Integer.parseInt(string[3]) == 1;
                    }
                    if (string.length > 4) {
                        blocking = Integer.parseInt(string[4]) == 1;
                    }
                    if (string.length > 5) {
                        color = Integer.parseInt(string[5]);
                    }
                    if (string.length > 6) {
                        duration = Integer.parseInt(string[6]);
                    }
                    addTimedEffect(id, kind, background, blocking, color, duration);
                }
                // A blocking effect leaves the switch and returns false, so the queue waits.
                if (!blocking) {
                    return true;
                }
            }
            case 10 -> {
                // All middle arguments are actor ids, and the last one ends with 1 to mark or with
                // anything else to unmark: `10 4 7 1 marks actors 4 and 7.
                int count = string.length - 2;
                boolean marked = string[string.length - 1].endsWith("1");
                for (int i = 0; i < count; i++) {
                    findActor(evalExpression(string[i + 1])).setMarked(marked);
                }
                return true;
            }
            case 11 -> {
                // Each of the six arguments sets one hotkey slot: `11 3 -2 -2 -2 -2 -1 sets slot 0
                // to 3, keeps slots 1 to 4, and sets slot 5 to -1.
                for (int i = 0; i < 6; i++) {
                    byte value;
                    // -2 keeps the current value of that key; values are cut to byte after
                    // parsing.
                    if ((value = (byte) Integer.parseInt(string[i + 1])) != -2) {
                        this.hotkeyScripts[i] = value;
                    }
                }
                return true;
            }
            // Sets an actor's animation state and holds the queue for this update.
            case 12 -> findActor(Integer.parseInt(string[1])).setAnimState(Integer.parseInt(string[2]));
            case 18 -> {
                // Positive values wait that many updates. Zero and negative values are shifted
                // down by one so that update reads them as an actor id: `18 0 waits for actor 0's
                // sprite and `18 -3 for actor 3's.
                waitTicks = (short) evalExpression(string[1]);
                if (waitTicks <= 0) {
                    waitTicks--;
                }
            }
            case 19, 22 -> {
                // Reads the top of the block stack: branchMatched says whether a branch already
                // matched, and intStack holds the block value. 22 always matches, and 19 matches
                // when its literal string[1] equals the value; for example, a block opened on 3
                // matches a 19 with 3.
                int done = ((Integer) branchMatched.elementAt(blockDepth - 1)).intValue();
                // Once a branch in this block has matched, further 19 and 22 lines pass through,
                // so execution runs straight into the next case's commands.
                if (done == 0) {
                    int expected;
                    int value = expected = intStack.values[blockDepth - 1];
                    if (cmd == 19) {
                        value = Integer.parseInt(string[1]);
                    }
                    if (expected != value) {
                        // look ahead for the next case, default or end of the block
                        int index = 0;
                        while (index < commandQueue.commands.size()) {
                            int code;
                            // A nested 49 block is skipped as a whole by counting its 49 and 23
                            // lines, so its own 19, 24 and 23 lines are not mistaken for this
                            // block's.
                            if ((code = GameUtil.commandCode(commandQueue.at(index++)[0])) == 49) {
                                int depth = 1;
                                while (index < commandQueue.commands.size()) {
                                    int inner;
                                    if ((inner = GameUtil.commandCode(commandQueue.at(index++)[0])) == 49) {
                                        depth++;
                                    }
                                    if (inner == 23) {
                                        depth--;
                                    }
                                    if (depth == 0) {
                                        break;
                                    }
                                }
                                continue;
                            }
                            // Stops at a 24, at the next 19, or at the block's 23; anything else
                            // is passed over.
                            if (code != 24 && code != 19 && code != 23) {
                                continue;
                            }
                            // At the end marker the block closes here, since the 23 itself is
                            // consumed below without reaching executeCommand.
                            if (code == 23) {
                                closeBlock();
                            } else if (code == 19) {
                                // Stepping back leaves the next 19 at the front of the queue so it
                                // is tested next; a 24 or 23 is consumed along with everything
                                // before it, so execution resumes right after it.
                                index--;
                            }
                            for (int i = 0; i < index; i++) {
                                commandQueue.next();
                            }
                            return true;
                        }
                        // When no stop is found, the queue is left as it was and the script
                        // continues.
                        return true;
                    }
                    // The matching branch marks the block, and its commands then run.
                    branchMatched.setElementAt(new Integer(1), blockDepth - 1);
                }
                return true;
            }
            case 20 -> {
                // Every argument is an actor id expression; solidActors is rebuilt after the
                // removals.
                for (int i = 1; i < string.length; i++) {
                    game.map.removeSpriteById(evalExpression(string[i]));
                }
                game.map.refreshSolidActors();
                return true;
            }
            case 21 -> {
                // The last argument sets enabled to whether it evaluates to 1; ids without an
                // actor are ignored.
                boolean enabled = evalExpression(string[string.length - 1]) == 1;
                int count = string.length - 1;
                for (int i = 1; i < count; i++) {
                    Actor actor;
                    if ((actor = findActor(evalExpression(string[i]))) != null) {
                        actor.enabled = enabled;
                    }
                }
                return true;
            }
            case 23 -> {
                // Ends the innermost 49 block.
                closeBlock();
                return true;
            }
            case 24 -> {
                // skip to the end of the current block
                while (commandQueue.commands.size() > 0) {
                    String[] args = commandQueue.next();
                    int code;
                    // Nested blocks are consumed up to their own 23 without being opened on the
                    // stacks.
                    if ((code = GameUtil.commandCode(args[0])) == 49) {
                        int depth = 1;
                        while (commandQueue.commands.size() > 0) {
                            int inner;
                            if ((inner = GameUtil.commandCode(commandQueue.next()[0])) == 49) {
                                depth++;
                            } else if (inner == 23) {
                                depth--;
                            }
                            if (depth == 0) {
                                break;
                            }
                        }
                        continue;
                    }
                    // The current block's 23 is consumed here, so the block is closed directly.
                    if (code == 23) {
                        closeBlock();
                        break;
                    }
                }
                return true;
            }
            case 26 -> {
                // Moves the member with this id from the reserve back into the party, or creates a
                // new record when the reserve has none; the party is then sorted by ascending id,
                // so 3, 1, 2 becomes 1, 2, 3.
                boolean found = false;
                int id = evalExpression(string[1]);
                for (int i = 0; i < reserveMembers.size(); i++) {
                    if (((PlayerRecord) reserveMembers.elementAt(i)).id == id) {
                        partyMembers.addElement(reserveMembers.elementAt(i));
                        reserveMembers.removeElementAt(i);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    partyMembers.addElement(new PlayerRecord(id, false));
                }
                if (partyMembers.size() > 1) {
                    int size = partyMembers.size();
                    for (int first = 0; first < size - 1; first++) {
                        for (int second = first; second < size; second++) {
                            PlayerRecord recordA = (PlayerRecord) partyMembers.elementAt(first);
                            PlayerRecord recordB = (PlayerRecord) partyMembers.elementAt(second);
                            if (recordA.id > recordB.id) {
                                partyMembers.setElementAt(recordA, second);
                                partyMembers.setElementAt(recordB, first);
                            }
                        }
                    }
                }
                return true;
            }
            case 27 -> {
                // With an id argument, removes the first party member that has it; without one,
                // empties the party. Reserve members are untouched.
                if (string.length != 1) {
                    int id = evalExpression(string[1]);
                    for (int i = 0; i < partyMembers.size(); i++) {
                        if (((PlayerRecord) partyMembers.elementAt(i)).id == id) {
                            partyMembers.removeElementAt(i);
                            return true;
                        }
                    }
                    return true;
                }
                partyMembers.removeAllElements();
                return true;
            }
            case 29 -> {
                // Arguments come as item id and amount pairs, and a trailing odd token is ignored.
                // `29 5 2 7 0 adds 2 of item 5; for item 7 with count 12 and maxCount 9, the zero
                // amount becomes -3. The command returns false, holding the queue.
                int pairs = string.length - 1 >> 1;
                for (int i = 0; i < pairs; i++) {
                    int amount = evalExpression(string[(i << 1) + 2]);
                    int itemId = evalExpression(string[(i << 1) + 1]);
                    if (amount == 0) {
                        // an amount of zero trims the stock down to its limit
                        TextItem item;
                        int surplus;
                        if ((surplus = (item = ResourceLoader.getItem(itemId)).count - item.maxCount) <= 0) {
                            continue;
                        }
                        amount = -surplus;
                    }
                    ResourceLoader.addValue(itemId, amount);
                }
            }
            case 31 -> {
                // Without arguments, clears every tracked image; otherwise the last argument is
                // the load flag and the arguments before it are names passed to setMusic.
                if (string.length == 1) {
                    setMusic(null, false);
                } else {
                    boolean load = Integer.parseInt(string[string.length - 1]) != 0;
                    int count = string.length - 1;
                    for (int i = 1; i < count; i++) {
                        setMusic(string[i], load);
                    }
                }
                return true;
            }
            case 32 -> {
                // Replaces an actor's behavior with the one registered under the given name.
                findActor(Integer.parseInt(string[1])).setBehavior(ResourceLoader.getBehavior(string[2]));
                return true;
            }
            case 33 -> {
                // Makes the camera follow an actor; without player control the viewport snaps to
                // it at once.
                this.game.map.target = findActor(evalExpression(string[1]));
                if (!this.game.map.playerControl) {
                    GameMap map;
                    (map = this.game.map).viewport.setPosition(map.target.posX, map.target.posY);
                    map.viewport.update();
                }
                return true;
            }
            case 34 -> {
                int targetX;
                int targetY;
                int speed;
                // Pans toward an x, y given directly, or toward an actor's position when only an
                // actor id and a speed are given.
                if (string.length == 4) {
                    targetX = evalExpression(string[1]);
                    targetY = evalExpression(string[2]);
                    speed = Integer.parseInt(string[3]);
                } else {
                    Actor actor = this.game.map.findSpriteById(evalExpression(string[1]));
                    targetX = actor.posX;
                    targetY = actor.posY;
                    speed = Integer.parseInt(string[2]);
                }
                // The viewport is moved to the target only to learn the offset it would take
                // there, which becomes the pan anchor; the old offset is restored right after.
                // maxStep is speed * 3, so speed 2 gives 6.
                int step = speed * 3;
                TileMap viewport;
                int oldX = (viewport = this.game.map.viewport).offsetX;
                int oldY = viewport.offsetY;
                viewport.setPosition(targetX, targetY);
                GameMap map = this.game.map;
                // pan the camera towards the position the viewport would take
                if (!map.following) {
                    // A pan starts only when none is running. It raises both counts so that the
                    // script and actors wait, and it clears the camera target.
                    map.following = true;
                    map.anchorX = (short) viewport.offsetX;
                    map.anchorY = (short) viewport.offsetY;
                    map.maxStep = (short) step;
                    map.target = null;
                    map.game.scriptEngine.pendingCount++;
                    map.game.scriptEngine.activeCount++;
                }
                viewport.offsetX = oldX;
                viewport.offsetY = oldY;
            }
            case 35 -> {
                // The last argument applies to every actor id before it: -3 pauses, -2 resumes, -1
                // hides, and any other value shows the actor and plays that action once. `35 2 5
                // -1 hides actors 2 and 5.
                int value = Integer.parseInt(string[string.length - 1]);
                int count = string.length - 1;
                for (int i = 1; i < count; i++) {
                    Actor actor = findActor(Integer.parseInt(string[i]));
                    switch (value) {
                        case -3, -2 -> actor.paused = value == -3;
                        default -> {
                            actor.setVisible(value != -1);
                            if (value != -1) {
                                actor.sprite.setAction(value);
                                actor.sprite.setLoops(1);
                            }
                        }
                    }
                }
                return true;
            }
            case 36 -> {
                this.game.map.removeTriggerById((byte) Integer.parseInt(string[1]));
                return true;
            }
            case 37 -> {
                // Literal state index, one of the STATE_ constants.
                changeState(Integer.parseInt(string[1]));
                return true;
            }
            case 38 -> {
                // 1 turns the screen shake on, and anything else turns it off.
                shaking = Integer.parseInt(string[1]) == 1;
                return true;
            }
            case 39 -> {
                // Stored first so that later entries into the map state replay this track.
                mapTrack = (short) Integer.parseInt(string[1]);
                setTrack(mapTrack);
                return true;
            }
            case 40 -> {
                changeState(STATE_MAIN);
                return true;
            }
            case 41 -> {
                // Without arguments, stops all sounds; otherwise the last argument is the play
                // flag for every name before it.
                if (string.length == 1) {
                    setSound(null, false);
                } else {
                    boolean play = Integer.parseInt(string[string.length - 1]) != 0;
                    int count = string.length - 1;
                    for (int i = 1; i < count; i++) {
                        setSound(string[i], play);
                    }
                }
                return true;
            }
            case 45 -> {
                // Changes one tile from layer, column, row, tile index and optional flags, which
                // default to 0.
                int flags = 0;
                if (string.length > 5) {
                    flags = Integer.parseInt(string[5]);
                }
                TileMap tileMap = this.game.map.viewport;
                int layer = Integer.parseInt(string[1]);
                int column = Integer.parseInt(string[2]);
                int row = Integer.parseInt(string[3]);
                int tile = Integer.parseInt(string[4]);
                // Tiles are 24 px. A changed tile is drawn into the wrapping buffer at its
                // on-screen cell; for example, two columns right of firstColumn with shiftX 10 and
                // mapWidth 264 it lands at x 58. The range checks include one column and one
                // row past the view, and layer 2 is collision only and is not drawn.
                int cell = row * tileMap.columns + column;
                switch (layer) {
                    case 0 -> {
                        tileMap.layer0[cell] = (byte) tile;
                        tileMap.layer0Flags[cell] = (byte) flags;
                    }
                    case 1 -> {
                        tileMap.layer1[cell] = (byte) tile;
                        tileMap.layer1Flags[cell] = (byte) flags;
                    }
                    case 2 -> tileMap.tiles[row * tileMap.columns + column] = (byte) tile;
                    default -> {
                    }
                }
                // redraw the tile when it is on screen
                if (layer != 2 && column >= tileMap.firstColumn && column <= tileMap.firstColumn + tileMap.visibleColumns
                        && row >= tileMap.firstRow && row <= tileMap.firstRow + tileMap.visibleRows) {
                    tileMap.drawTile(row, column, ((column - tileMap.firstColumn) * 24 + tileMap.shiftX) % tileMap.mapWidth,
                            ((row - tileMap.firstRow) * 24 + tileMap.shiftY) % tileMap.mapHeight);
                }
                return true;
            }
            // Fills and shows the shop, then returns false so the script waits.
            case 46 -> openShop(string);
            case 62 -> {
                Actor actor;
                // Gives an actor its own script, parsed from a '/' and ',' separated string.
                // Unless a fourth argument of 0 is given, the command falls to the final false and
                // the queue waits.
                if ((actor = findActor(Integer.parseInt(string[1]))) != null) {
                    Script script = new Script();
                    String[][] commands = GameUtil.split(string[2], '/', ',');
                    for (int i = 0; i < commands.length; i++) {
                        script.add(commands[i]);
                    }
                    actor.setScript(script);
                }
                if (string.length > 3 && Integer.parseInt(string[3]) == 0) {
                    return true;
                }
            }
            case 63 -> {
                // Clears changed on every party member and passes stat 2 to adjust for stat 1 and
                // stat 4 for stat 3 with the flag true, the same calls levelUp makes after growth.
                for (int i = 0; i < partyMembers.size(); i++) {
                    PlayerRecord record;
                    (record = (PlayerRecord) partyMembers.elementAt(i)).changed = false;
                    record.adjust(1, record.stats[2], true);
                    record.adjust(3, record.stats[4], true);
                }
                return true;
            }
            case 64 -> {
                Actor actor;
                if ((actor = findActor(Integer.parseInt(string[1]))) != null) {
                    // Replaces an actor's interactions with the parsed '/' and ',' list; ids
                    // without an actor are skipped.
                    actor.interactions = GameUtil.split(string[2], '/', ',');
                }
                return true;
            }
            case 67 -> {
                // Takes an item id, then 1 to succeed at once when the item is already owned; the
                // queue continues only when the purchase needs no wait.
                return requestPurchase(Integer.parseInt(string[1]), Integer.parseInt(string[2]) == 1);
            }
            case 68 -> {
                // Argument 0 makes every kind 2 actor ready and enabled; any other value turns
                // both off.
                boolean value = Integer.parseInt(string[1]) == 0;
                Vector actors = this.game.map.sprites;
                for (int i = 0; i < actors.size(); i++) {
                    Actor actor;
                    if ((actor = (Actor) actors.elementAt(i)).kind == 2) {
                        actor.ready = value;
                        actor.enabled = value;
                    }
                }
                return true;
            }
            case 69 -> this.game.exit();
            // Sets up the battle and switches to the player screen, then falls to false so the
            // queue waits.
            case 70 -> startBattle(string);
            case 71 -> {
                // Levels up party members times times through levelUp with experience 0, or
                // only member onlyId.
                int onlyId = -1;
                if (string.length > 2) {
                    onlyId = Integer.parseInt(string[2]);
                }
                int times = Integer.parseInt(string[1]);
                for (int time = 0; time < times; time++) {
                    for (int i = 0; i < partyMembers.size(); i++) {
                        PlayerRecord record = (PlayerRecord) partyMembers.elementAt(i);
                        if (onlyId == -1 || record.id == onlyId) {
                            levelUp(record, 0);
                        }
                    }
                }
                return true;
            }
            case 72 -> {
                // The first argument is a member id; each following argument is an item that
                // member learns through giveReward, which also searches the reserve.
                int id = evalExpression(string[1]);
                int count = string.length - 2;
                for (int i = 0; i < count; i++) {
                    giveReward(id, evalExpression(string[i + 2]));
                }
                return true;
            }
            case 73 -> {
                // Shows an auto-closing message with an optional delay, default 0, and holds the
                // queue.
                int delay = 0;
                if (string.length > 2) {
                    delay = Integer.parseInt(string[2]);
                }
                showMessage(-1, string[1], null, true, delay);
            }
            case 74, 110 -> {
                // 74 saves and 110 loads; the slot defaults to 0.
                saveOrLoad(string.length > 1 ? Integer.parseInt(string[1]) : 0, cmd == 74);
                return true;
            }
            case 75 -> {
                // Arguments are literal ids; with none, selectedIds stays null.
                this.selectedIds = null;
                if (string.length - 1 != 0) {
                    this.selectedIds = new short[string.length - 1];
                    for (int i = 0; i < this.selectedIds.length; i++) {
                        this.selectedIds[i] = (short) Integer.parseInt(string[i + 1]);
                    }
                }
                return true;
            }
            // Shows the expanded text and holds the queue.
            case 76 -> runStringCommand(string[1]);
            case 77, 122 -> {
                PlayerRecord record;
                // 77 equips and 122 unequips each listed item on the party member with the given
                // id; an id not in the party does nothing.
                if ((record = findRecord(evalExpression(string[1]))) != null) {
                    for (int i = 0; i < string.length - 2; i++) {
                        record.setEquipped(ResourceLoader.getItem(evalExpression(string[i + 2])), cmd == 77);
                    }
                }
                return true;
            }
            case 79 -> {
                // Two forms: `79 event value sets the event's active byte, and `79 event map actor
                // value updates the first cell matching map and actor. In the second form, if that
                // map is loaded and the actor exists, the value is applied at once through
                // setState.
                if (string.length == 3) {
                    MapEvent mapEvent = ResourceLoader.getMapEvent(Integer.parseInt(string[1]));
                    mapEvent.active = (byte) Integer.parseInt(string[2]);
                } else if (string.length == 5) {
                    MapEvent mapEvent = ResourceLoader.getMapEvent(Integer.parseInt(string[1]));
                    int actorId = Integer.parseInt(string[3]);
                    int mapId = Integer.parseInt(string[2]);
                    for (int i = 0; i < mapEvent.cells.length; i++) {
                        if (mapEvent.cells[i][1] == mapId && mapEvent.cells[i][0] == actorId) {
                            mapEvent.cells[i][2] = (short) Integer.parseInt(string[4]);
                            Actor actor;
                            if (mapEvent.cells[i][1] == this.game.map.mapId && (actor = findActor(mapEvent.cells[i][0])) != null) {
                                actor.setState((byte) mapEvent.cells[i][2]);
                            }
                            return true;
                        }
                    }
                    return true;
                }
                return true;
            }
            // Sets visibleFlag to 1 and holds the queue.
            case 80 -> findActor(Integer.parseInt(string[1])).visibleFlag = 1;
            case 83 -> {
                Actor actor;
                (actor = findActor(evalExpression(string[1]))).setPosition(evalExpression(string[2]), evalExpression(string[3]),
                        (byte) evalExpression(string[4]));
                // When the moved actor is the camera target, the viewport jumps with it.
                if (this.game.map.target != null && actor.id == this.game.map.target.id) {
                    this.game.map.viewport.setPosition(actor.posX, actor.posY);
                    this.game.map.viewport.update();
                }
                return true;
            }
            case 85 -> {
                // With no arguments, enables every trigger; otherwise enables the triggers whose
                // kind is listed and disables all others, so `85 2 leaves only kind 2 triggers
                // active.
                boolean all = false;
                short[] ids = null;
                if (string.length == 1) {
                    all = true;
                } else {
                    ids = new short[string.length - 1];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = (short) Integer.parseInt(string[i + 1]);
                    }
                }
                Vector triggers;
                int size = (triggers = this.game.map.triggers).size();
                for (int i = 0; i < size; i++) {
                    Trigger trigger = (Trigger) triggers.elementAt(i);
                    if (!all) {
                        boolean found = false;
                        for (int j = 0; j < ids.length; j++) {
                            if (trigger.kind == ids[j]) {
                                found = true;
                                trigger.enabled = true;
                                break;
                            }
                        }
                        if (!found) {
                            trigger.enabled = false;
                        }
                    } else {
                        trigger.enabled = true;
                    }
                }
                return true;
            }
            // Adds an enabled trigger from literal kind, level, x, y, width and height plus a '/'
            // and ',' separated script list; level picks the contact test in checkTrigger.
            case 86 -> {
                Trigger trigger;
                (trigger = new Trigger()).enabled = true;
                trigger.kind = (byte) Integer.parseInt(string[1]);
                trigger.level = (byte) Integer.parseInt(string[2]);
                trigger.startX = (short) Integer.parseInt(string[3]);
                trigger.startY = (short) Integer.parseInt(string[4]);
                trigger.width = (short) Integer.parseInt(string[5]);
                trigger.height = (short) Integer.parseInt(string[6]);
                trigger.scripts = GameUtil.split(string[7], '/', ',');
                this.game.map.triggers.addElement(trigger);
                return true;
            }
            case 89 -> {
                Actor actor;
                (actor = findActor(evalExpression(string[1]))).sprite.setAction(evalExpression(string[2]));
                actor.sprite.setLoops(Integer.parseInt(string[3]));
                return true;
            }
            case 91 -> {
                // Choice message: argument 1 is the id, 2 the text, 3 the title. Tokens from the
                // fourth on fill choiceFlags: even positions are stored literally, and odd ones
                // become 1 when their expression is nonzero, else 0. The command holds the queue.
                if (string.length > 3) {
                    int count = string.length - 4;
                    this.messageBox.choiceFlags = new byte[count];
                    for (int i = 0; i < count; i++) {
                        if (i % 2 == 0) {
                            this.messageBox.choiceFlags[i] = (byte) Integer.parseInt(string[i + 4]);
                        } else {
                            this.messageBox.choiceFlags[i] = (byte) (evalExpression(string[i + 4]) != 0 ? 1 : 0);
                        }
                    }
                }
                showMessage(Integer.parseInt(string[1]), string[2], string[3], false, 0);
            }
            case 92 -> {
                // 1 places the box at boxX and boxY instead of at the layout's position, and 0 in
                // the second argument hides the box. Text and line offsets are cleared.
                this.messageBox.customPosition = Integer.parseInt(string[1]) == 1;
                this.messageBox.hidden = Integer.parseInt(string[2]) == 0;
                this.messageBox.lineOffsets = null;
                this.messageBox.text = null;
                return true;
            }
            case 93 -> {
                this.messageBox.boxX = evalExpression(string[1]);
                return true;
            }
            case 94 -> {
                this.messageBox.boxY = evalExpression(string[1]);
                return true;
            }
            case 95 -> {
                this.messageBox.boxStyle = evalExpression(string[1]);
                return true;
            }
            case 96 -> {
                // A value above zero overrides the wrap width for custom-positioned text in paint.
                this.messageBox.lineWidth = evalExpression(string[1]);
                return true;
            }
            case 98 -> {
                // Switches the engine effect with this id to kind 7. With blocking set, the effect
                // is marked active, both counts rise, and the command then falls to false.
                int id = Integer.parseInt(string[1]);
                boolean blocking = Integer.parseInt(string[2]) == 1;
                int i = 0;
                while (i < timedEffects.size()) {
                    TimedEffect effect;
                    if ((effect = (TimedEffect) timedEffects.elementAt(i)).id != id) {
                        i++;
                        continue;
                    }
                    effect.kind = 7;
                    if (blocking) {
                        effect.active = true;
                        activeCount++;
                        pendingCount++;
                    }
                    break;
                }
                if (!blocking) {
                    return true;
                }
            }
            case 99 -> {
                // Removes the first party member with this literal id.
                int id = Integer.parseInt(string[1]);
                for (int i = 0; i < partyMembers.size(); i++) {
                    if (((PlayerRecord) partyMembers.elementAt(i)).id == id) {
                        partyMembers.removeElementAt(i);
                        break;
                    }
                }
                return true;
            }
            case 100 -> {
                // Clears and optionally re-creates a tint effect. Its id defaults to 49, comes
                // from argument 6 when present, or from argument 3 when argument 1 is the 69
                // command name; any effect with that id is removed from both lists. Then, unless
                // argument 1 is that name, type 0 adds a map effect and types 1 and 2 add blocking
                // engine effects. The command holds the queue.
                int id = 49;
                if (string.length > 6) {
                    id = Integer.parseInt(string[6]);
                }
                if (GameUtil.commandCode(string[1]) == 69 && string.length > 3) {
                    id = Integer.parseInt(string[3]);
                }
                for (int pass = 0; pass < 2; pass++) {
                    Vector effects = pass == 0 ? timedEffects : this.game.map.effects;
                    for (int i = 0; i < effects.size(); i++) {
                        TimedEffect effect;
                        if ((effect = (TimedEffect) effects.elementAt(i)).id == id) {
                            effect.dispose();
                            effects.removeElementAt(i);
                            break;
                        }
                    }
                }
                if (GameUtil.commandCode(string[1]) != 69) {
                    int type = Integer.parseInt(string[1]);
                    // RGB components pack into one int: 255, 128, 0 gives 16744448.
                    int color = Integer.parseInt(string[2]) << 16 | Integer.parseInt(string[3]) << 8 | Integer.parseInt(string[4]);
                    // Alpha defaults to 15 and is clamped to 1..15, so 0 becomes 1 and 20 becomes
                    // 15.
                    byte alpha = 15;
                    if (string.length > 5) {
                        if ((alpha = (byte) Integer.parseInt(string[5])) <= 0) {
                            alpha = 1;
                        } else if (alpha > 15) {
                            alpha = 15;
                        }
                    }
                    switch (type) {
                        case 0 -> addTimedEffect(id, 4, false, false, color, 0);
                        case 1 -> addTimedEffect(id, 2, true, true, color, 0).alpha = alpha;
                        case 2 -> addTimedEffect(id, 3, true, true, color, 0).alpha = alpha;
                        default -> {
                        }
                    }
                }
            }
            case 101 -> {
                // For player-screen members that changed, did not escape and are not enemies,
                // refills stats 1 and 3 from stats 2 and 4 and clears their flags; the command
                // holds the queue.
                PlayerScreen screen = this.game.playerScreen;
                for (int i = 0; i < screen.members.size(); i++) {
                    PlayerRecord record;
                    if (!(record = (PlayerRecord) screen.members.elementAt(i)).escaped && record.changed && !record.enemy) {
                        record.adjust(1, record.stats[2], true);
                        record.adjust(3, record.stats[4], true);
                        record.escaped = false;
                        record.changed = false;
                    }
                }
                screen.revivePending = false;
            }
            case 102 -> {
                // Resets every enemy on the player screen: turns and status are cleared, hpDelta
                // is set to minus stat 1, action 9 is played and stat 1 is adjusted with 0.
                // reviveAll is then set and the queue held.
                PlayerScreen screen = this.game.playerScreen;
                for (int i = 0; i < screen.members.size(); i++) {
                    PlayerRecord record;
                    if ((record = (PlayerRecord) screen.members.elementAt(i)).enemy) {
                        record.buffTurns = 0;
                        record.statusTurns = 0;
                        record.hpDelta = 0;
                        record.hpDelta = -record.stats[1];
                        record.resetStatus();
                        record.setAction(9, 0, 0);
                        record.adjust(1, 0, true);
                        record.changed = true;
                    }
                }
                screen.reviveAll = true;
            }
            case 103 -> {
                // Raises activeCount and continues only if the count is now 0. Otherwise the count
                // is positive, and update runs no commands until something lowers it.
                activeCount++;
                if (activeCount == 0) {
                    return true;
                }
                return false;
            }
            case 105 -> {
                Actor actor;
                (actor = findActor(evalExpression(string[1]))).sprite.release();
                // Reloads an actor's sprite from the id given by the second expression, then holds
                // the queue.
                actor.sprite.load(Integer.toString(this.game.scriptEngine.evalExpression(string[2])));
                actor.update();
            }
            case 106 -> {
                GameMap map = this.game.map;
                // Sets the player's sprite by name.
                String spriteName = string[1];
                Integer.parseInt(string[2]);
                map.setPlayerSprite(spriteName);
                return true;
            }
            case 107 -> openMenu(string);
            case 108 -> {
                // Background index used by the player screen; loadScene resets it to 0.
                this.game.playerScreen.background = (short) Integer.parseInt(string[1]);
                return true;
            }
            case 109 -> {
                // 1 shows the HUD, and anything else hides it.
                showHud = Integer.parseInt(string[1]) == 1;
                return true;
            }
            case 111 -> {
                changeState(STATE_PK);
                return true;
            }
            case 113 -> {
                // With r, g, b arguments, sets a tint and disables the chosen actors after saving
                // their enabled flag; with fewer, clears the tint to -1 and restores the saved
                // flags. It acts on actors with id -1, or on all actors when there are no
                // arguments or argument 4 is 1. The command holds the queue.
                GameMap map;
                (map = this.game.map).tintColor = string.length > 3
                        ? Integer.parseInt(string[1]) << 16 | Integer.parseInt(string[2]) << 8 | Integer.parseInt(string[3])
                        : -1;
                boolean all = true;
                if (string.length != 1) {
                    all = string.length > 4 && Integer.parseInt(string[4]) == 1;
                }
                boolean restore = map.tintColor == -1;
                for (int i = 0; i < map.sprites.size(); i++) {
                    Actor actor;
                    if (((actor = (Actor) map.sprites.elementAt(i)).id == -1 || all)
                            && (!restore || actor.kind != 2 || actor.waitTime == 0)) {
                        // Restoring skips kind-2 actors whose waitTime is not 0. Triggers stay
                        // off while a tint is set.
                        if (restore) {
                            actor.enabled = actor.savedEnabled;
                        } else {
                            actor.savedEnabled = actor.enabled;
                            actor.enabled = false;
                        }
                    }
                }
            }
            // Builds a temporary item whose data has 3 at index 1 and the evaluated arguments from
            // index 4 on, then has the member use it on itself: `114 2 50 yields data 0, 3, 0, 0,
            // 50.
            case 114 -> {
                int id = evalExpression(string[1]);
                int count;
                short[] data;
                (data = new short[(count = string.length - 2) + 4])[1] = 3;
                PlayerRecord record;
                if ((record = findRecord(id)) != null) {
                    for (int i = 0; i < count; i++) {
                        data[i + 4] = (short) evalExpression(string[i + 2]);
                    }
                    record.useItem(record, new TextItem(0, 1, "", "", 0, null, data), true);
                }
                return true;
            }
            // Selects menu tab 2 and holds the queue.
            case 115 -> menuScreen.selectTab(2, true);
            case 116 -> {
                // The argument count picks the form. None clears particles; one removes the
                // particle with that id; five add a still particle whose start and target are the
                // same point; eight to eleven add a moving one, with an optional moving flag and
                // speed.
                switch (string.length - 1) {
                    case 0 -> clearParticles();
                    case 1 -> {
                        int id = Integer.parseInt(string[1]);
                        for (int i = 0; i < particles.size(); i++) {
                            Particle particle;
                            if ((particle = (Particle) particles.elementAt(i)).id == id) {
                                particle.dispose();
                                particles.removeElementAt(i);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 5 -> {
                        if (particles == null) {
                            particles = new Vector();
                        }
                        int startX = evalExpression(string[3]);
                        int startY = evalExpression(string[4]);
                        particles.addElement(new Particle(evalExpression(string[1]), Integer.toString(evalExpression(string[2])),
                                startX, startY, string[5], startX, startY, string[5], false, 0));
                    }
                    case 8, 9, 10, 11 -> {
                        if (particles == null) {
                            particles = new Vector();
                        }
                        boolean moving = true;
                        if (string.length > 9) {
                            moving = Integer.parseInt(string[9]) != 0;
                        }
                        if (string.length > 10) {
                            Integer.parseInt(string[10]);
                        }
                        int speed = 1;
                        if (string.length > 11) {
                            speed = Integer.parseInt(string[11]);
                        }
                        particles.addElement(new Particle(evalExpression(string[1]), string[2], evalExpression(string[3]),
                                evalExpression(string[4]), string[5], evalExpression(string[6]), evalExpression(string[7]),
                                string[8], moving, speed));
                    }
                    default -> {
                    }
                }
                return true;
            }
            // Sets textVariant from an expression and holds the queue.
            case 120 -> textVariant = (byte) evalExpression(string[1]);
            case 121 -> openGemShop(string);
            case 123 -> {
                this.messageBox.portraitId = evalExpression(string[1]);
                return true;
            }
            case 125 -> {
                // Does nothing and continues.
                return true;
            }
            case 126 -> {
                // The token count picks the form: one token finishes and drops every sprite
                // effect, two removes one by id, and six creates one from id, file, action, loop
                // count and blocking flag. Other counts do nothing. Each form then holds the
                // queue, except removal by id when no list exists, which continues.
                switch (string.length) {
                    case 1 -> {
                        if (spriteEffects != null) {
                            for (int i = 0; i < spriteEffects.size(); i++) {
                                SpriteEffect spriteEffect;
                                (spriteEffect = (SpriteEffect) spriteEffects.elementAt(i)).finish();
                                spriteEffect.dispose();
                            }
                            spriteEffects = null;
                        }
                    }
                    case 2 -> {
                        if (spriteEffects == null) {
                            return true;
                        }
                        int id = evalExpression(string[1]);
                        for (int i = 0; i < spriteEffects.size(); i++) {
                            SpriteEffect spriteEffect;
                            if ((spriteEffect = (SpriteEffect) spriteEffects.elementAt(i)).id == id) {
                                spriteEffect.finish();
                                spriteEffect.dispose();
                                spriteEffects.removeElementAt(i);
                                break;
                            }
                        }
                    }
                    case 6 -> {
                        if (spriteEffects == null) {
                            spriteEffects = new Vector();
                        }
                        SpriteEffect spriteEffect = new SpriteEffect(this.game);
                        int action = 0;
                        if (string.length > 3) {
                            action = Integer.parseInt(string[3]);
                        }
                        int loops = 1;
                        if (string.length > 4) {
                            loops = Integer.parseInt(string[4]);
                        }
                        boolean blocking = true;
                        if (string.length > 5) {
                            blocking = Integer.parseInt(string[5]) == 1;
                        }
                        int id = evalExpression(string[1]);
                        String file = string[2];
                        spriteEffect.id = (short) id;
                        spriteEffect.blocking = blocking;
                        // A blocking effect raises activeCount so the script waits while it plays.
                        if (blocking) {
                            spriteEffect.game.scriptEngine.activeCount++;
                        }
                        spriteEffect.animation = new ImageBank();
                        spriteEffect.animation.load(file);
                        spriteEffect.animation.setAction(action);
                        spriteEffect.animation.setLoops(loops);
                        spriteEffects.addElement(spriteEffect);
                    }
                    default -> {
                    }
                }
            }
            case 127 -> this.game.map.setSpotlight(Integer.parseInt(string[1]) != 0);
            default -> {
            }
        }
        // Commands without an explicit return, including unknown codes, land here.
        return false;
    }

    /**
     * Tracks loaded images by name. null unloads every tracked image. With load set, a new name is
     * recorded and, when no cached image exists for it, passed to setSound; without load, the
     * image is unloaded and the name forgotten. The method returns true in every case.
     */
    private boolean setMusic(String string, boolean load) {
        if (string == null) {
            Enumeration enumeration = loadedImages.elements();
            while (enumeration.hasMoreElements()) {
                ResourceLoader.unloadImage((String) enumeration.nextElement());
            }
            loadedImages.clear();
        } else {
            String existing = (String) loadedImages.get(string);
            if (load) {
                if (existing == null) {
                    loadedImages.put(string, string);
                    if (ResourceLoader.getCachedImage(string) == null) {
                        setSound(string, load);
                    }
                }
            } else {
                ResourceLoader.unloadImage(string);
                loadedImages.remove(string);
            }
        }
        return true;
    }

    /**
     * Expands placeholders and shows the text in the message box with its fifth flag set to true,
     * unlike showMessage.
     */
    public final void runStringCommand(String string) {
        String text = expandPlaceholders(string);
        messageBox.show(-1, text, null, false, true, 0);
    }

    /**
     * Replaces each placeholder, a two-character marker followed by digits, with its value,
     * repeating until none of that marker remains: with variables[3] = 40, Gold %%3 becomes Gold
     * 40. Markers are handled in the order %%, ##, @@, AA, so a value inserted for an earlier
     * marker can contain a later one.
     */
    private String expandPlaceholders(String string) {
        // %% variable, ## item name, @@ actor text, AA text variable
        String[] identifiers = new String[]{"%%", "##", "@@", "AA"};
        for (int identifierIndex = 0; identifierIndex < identifiers.length; identifierIndex++) {
            int placeholderIndex;
            while ((placeholderIndex = string.indexOf(identifiers[identifierIndex])) != -1) {
                StringBuffer result = new StringBuffer(string);
                // The digits right after the marker give the index; the marker and the digits are
                // then deleted and the value is inserted in their place.
                String digits = GameUtil.readDigits(result, placeholderIndex + 2);
                result.delete(placeholderIndex, placeholderIndex + digits.length() + 2);
                int index = Integer.parseInt(digits);
                switch (identifierIndex) {
                    case 0 -> result.insert(placeholderIndex, variables[index]);
                    case 1 -> result.insert(placeholderIndex, ResourceLoader.getItem(index).name);
                    case 2 -> result.insert(placeholderIndex, ResourceLoader.getActorInfo(index).text);
                    case 3 -> result.insert(placeholderIndex, textVars[index]);
                    default -> {
                    }
                }
                string = result.toString();
            }
        }
        return string;
    }

    /**
     * Expands placeholders in the text and title before showing them.
     */
    public final void showMessage(int id, String string, String title, boolean autoClose, int delay) {
        string = expandPlaceholders(string);
        if (title != null) {
            title = expandPlaceholders(title);
        }
        messageBox.show(id, string, title, autoClose, false, delay);
    }

    /**
     * null stops every playing sound, unloads its image and forgets them all. With play set, a
     * name not yet tracked is recorded, loaded and its image loaded; without play, the sound is
     * stopped, its image unloaded and the name forgotten. The name must parse as an integer when
     * play is set.
     */
    private void setSound(String string, boolean play) {
        if (string == null) {
            Enumeration enumeration = soundsPlaying.elements();
            while (enumeration.hasMoreElements()) {
                ResourceLoader.stopSound(string = (String) enumeration.nextElement());
                ResourceLoader.unloadImage(GameUtil.soundImagePath(string));
            }
            soundsPlaying.clear();
            return;
        }
        String existing = (String) soundsPlaying.get(string);
        if (play) {
            if (existing == null) {
                soundsPlaying.put(string, string);
                int soundIndex;
                // ids between 500 and 1000 are sound effects
                if ((soundIndex = Integer.parseInt(string)) > 500 && soundIndex < 1000) {
                    ResourceLoader.loadSoundEffect(string);
                } else {
                    // Ids of 500 and below and of 1000 and above, including 500 and 1000
                    // themselves, take this path.
                    ResourceLoader.loadSound(string);
                }
                ResourceLoader.loadImage(GameUtil.soundImagePath(string), true);
            }
        } else {
            ResourceLoader.stopSound(string);
            ResourceLoader.unloadImage(GameUtil.soundImagePath(string));
            soundsPlaying.remove(string);
        }
    }

    /**
     * Handles the text form of declarations and assignments, split on spaces. `13 [ 10 ] declares
     * ten variables; `13 [ 2 ] = 5 stores 5 in variables[2]; `28 [ 4 ] = 3 sets switch 4 to 1;
     * `104 [ 0 ] = text fills a text variable; `87 = 100 sets gold. Unknown names do nothing.
     */
    private void runTextCommand(String string) {
        Vector tokens = new Vector();
        GameUtil.splitInto(string, " ", tokens);
        int cmdCode = GameUtil.commandCode((String) tokens.elementAt(0));
        String rhs = null;
        if (cmdCode != -1) {
            int index = -1;
            switch (cmdCode) {
                case 13, 28, 104 -> {
                    // Exactly four tokens is a declaration: name, [, size, ].
                    if (tokens.size() == 4) {
                        // array declaration
                        String size = (String) tokens.elementAt(2);
                        switch (cmdCode) {
                            case 13 -> variables = new int[Integer.parseInt(size)];
                            case 28 -> switchBits = new byte[(Integer.parseInt(size) + 7) / 8];
                            case 104 -> {
                                textVars = new String[Integer.parseInt(size)];
                                for (int i = 0; i < textVars.length; i++) {
                                    textVars[i] = "";
                                }
                            }
                            default -> {
                            }
                        }
                        break;
                    }
                    int equals;
                    // Finds the first '='; the left side holds the bracketed index and the right
                    // side the value.
                    for (equals = 0; equals < string.length() && string.charAt(equals) != '='; equals++) {
                    }
                    String lhs = string.substring(0, equals);
                    rhs = string.substring(equals + 1, string.length());
                    int depth = 0;
                    boolean openBracket = false;
                    int indexStart = 0;
                    int indexEnd = 0;
                    // Takes the text inside the outermost brackets, tracking depth so an index
                    // such as [ `13 [ 1 ] ] keeps its inner brackets.
                    for (int i = 0; i < lhs.length(); i++) {
                        switch (lhs.charAt(i)) {
                            case '[' -> {
                                if (!openBracket) {
                                    indexStart = i + 1;
                                    openBracket = true;
                                }
                                depth++;
                            }
                            case ']' -> depth--;
                            default -> {
                            }
                        }
                        if (depth == 0 && openBracket) {
                            indexEnd = i;
                            break;
                        }
                    }
                    index = evalExpression(lhs.substring(indexStart, indexEnd));
                }
                // Scalar assignments: gems and gold go through their clamping setters, 44 writes
                // purchaseResult and 112 writes GameUtil.holdValue.
                case 30, 44, 87, 112 -> {
                    int equals;
                    for (equals = 0; equals < string.length() && string.charAt(equals) != '='; equals++) {
                    }
                    int value = evalExpression(string.substring(equals + 1, string.length()));
                    switch (cmdCode) {
                        case 30 -> addGems(value, true);
                        case 44 -> purchaseResult = value;
                        case 87 -> addMoney(value, true);
                        case 112 -> GameUtil.holdValue = value;
                        default -> {
                        }
                    }
                    return;
                }
                default -> {
                }
            }
            if (index != -1) {
                if (cmdCode != 104) {
                    int value = evalExpression(rhs);
                    switch (cmdCode) {
                        case 13 -> variables[index] = value;
                        case 28 -> {
                            // Any nonzero value stores bit 1.
                            if (value != 0) {
                                value = 1;
                            }
                            GameUtil.setBit(switchBits, index, value);
                        }
                        default -> {
                        }
                    }
                    return;
                }
                // Text values are expanded, split and resolved like an expression, but only the
                // first resulting token is stored.
                rhs = expandPlaceholders(rhs);
                Vector parts = new Vector();
                GameUtil.splitInto(rhs, " ", parts);
                evaluateArgs(parts);
                textVars[index] = (String) parts.elementAt(0);
            }
        }
    }

    /**
     * Updates each effect once and removes expired ones after finishing and disposing them. The
     * index only advances when nothing was removed, so the element that slides into the gap is not
     * skipped.
     */
    public static void updateEffects(Vector effects) {
        int i = 0;
        while (i < effects.size()) {
            TimedEffect effect;
            (effect = (TimedEffect) effects.elementAt(i)).update();
            if (effect.expired) {
                effect.finish();
                effect.dispose();
                effects.removeElementAt(i);
                continue;
            }
            i++;
        }
    }

    /**
     * One game tick. A pending purchase is resolved first or blocks everything else. Then come the
     * message box and menu, screen shake and engine effects while the menu is closed, particles
     * and sprite effects. Only after that does it decide from activeCount and waitTicks whether to
     * run queued commands, so anything those steps release lets the script continue in the same
     * tick. Actor movement follows pendingCount, and the current state updates last.
     */
    public final void update() {
        refreshFlag = false;
        String[] message;
        if (billing.pending && (message = billing.payment.update()) != null && message[0] != null) {
            int code;
            // 2 means paid, 3 means failed
            if ((code = Integer.parseInt(message[0])) == 2 || code == 3) {
                // Both counts raised by requestPurchase are released here, and input to the game
                // resumes.
                activeCount--;
                pendingCount--;
                billing.pending = false;
                if (code == 2) {
                    purchaseResult = 1;
                    billing.count++;
                    GameUtil.setBit(billing.flags, billing.itemId, 1);
                    billing.save(true);
                } else {
                    purchaseResult = 0;
                }
                if (!billing.started) {
                    Midlet.game.setBusy(false);
                }
                Midlet.game.audio.setMuted(billing.savedMuted);
            }
            // Keys are consumed on every tick the payment screen handles.
            KeyInput.consume();
        }
        if (billing.pending) {
            return;
        }
        messageBox.update();
        MenuScreen menu = this.menuScreen;
        if (!menu.open) {
            GameMap map;
            // The HUD slides only on the map under player control, and only while the menu is
            // closed.
            if (menu.host.stateIndex == STATE_MAP && (map = menu.host.game.map).playerControl) {
                // slide the hud away while the player walks near the bottom
                if (!menu.sliding) {
                    // The player counts as low when more than 292 pixels below the top of the
                    // view; the HUD then moves down out of the way and moves back once the player
                    // leaves that band.
                    boolean low = map.player.posY - map.viewport.offsetY > 292;
                    if (low && menu.slideOffset == 0) {
                        menu.sliding = true;
                        menu.slideStep = 4;
                    } else if (!low && menu.slideOffset == 28) {
                        menu.sliding = true;
                        menu.slideStep = -4;
                    }
                }
                // Moves 4 pixels per tick and stops at 0 or 28: from 0 it passes 4, 8, ..., 28,
                // and the next tick overshoots to 32, which is clamped back to 28 and ends the
                // slide.
                if (menu.sliding) {
                    menu.slideOffset += menu.slideStep;
                    if (menu.slideStep > 0) {
                        if (menu.slideOffset > 28) {
                            menu.sliding = false;
                            menu.slideOffset = 28;
                        }
                    } else if (menu.slideOffset < 0) {
                        menu.sliding = false;
                        menu.slideOffset = 0;
                    }
                }
            }
        } else if (menu.host.messageBox.isIdle() && menu.host.activeCount == 1) {
            // An open menu is driven only while the message box is idle and activeCount is exactly
            // 1.
            switch (menu.mode) {
                case 2:
                    menu.updateMainMenu();
                    break;
                // Option list of pairs, with optionIndex counting pairs: six entries give three
                // options, and stepping back from 0 wraps to 2. Confirming option code 29 or 33
                // opens state 17; 35 unequips the selected slot and returns to mode 16.
                case 3:
                    menu.cursor.update();
                    if (KeyInput.getKey() != 0) {
                        switch (KeyInput.getKey()) {
                            case 1:
                                menu.optionIndex--;
                                if (menu.optionIndex < 0) {
                                    menu.optionIndex = (byte) ((menu.options.length >> 1) - 1);
                                }
                                break;
                            case 2:
                                menu.optionIndex++;
                                menu.optionIndex %= menu.options.length >> 1;
                                break;
                            case 16:
                            case 32:
                                switch (menu.options[menu.optionIndex << 1]) {
                                    case 29:
                                    case 33:
                                        menu.setState(17);
                                        break;
                                    case 35:
                                        menu.members[menu.memberIndex].setEquipped(
                                                ResourceLoader.getItem(menu.members[menu.memberIndex].equipment[menu.slotIndex]), false);
                                        menu.mode = 16;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 64:
                                menu.mode = 16;
                                break;
                            default:
                                break;
                        }
                        KeyInput.consume();
                    }
                    break;
                // Main menu of nine entries, wrapping between 0 and 8. The bank frame parameter of
                // the highlighted entry decides what confirm does: 0 opens save mode 8, 1 opens
                // volume mode 10, and any other value closes the menu and is stored in
                // purchaseResult.
                case 6:
                    menu.bank.update();
                    if (KeyInput.getKey() != 0) {
                        switch (KeyInput.getKey()) {
                            case 1:
                                if (menu.mainIndex > 0) {
                                    menu.mainIndex--;
                                    break;
                                }
                                menu.mainIndex = 8;
                                break;
                            case 2:
                                if (menu.mainIndex + 1 < 9) {
                                    menu.mainIndex++;
                                    break;
                                }
                                menu.mainIndex = 0;
                                break;
                            case 16:
                            case 32: {
                                short choice;
                                switch (choice = menu.bank.frameParam(10, 0 + menu.mainIndex, 0)) {
                                    case 0:
                                        menu.setState(8);
                                        break;
                                    case 1:
                                        menu.setState(10);
                                        break;
                                    default:
                                        menu.close();
                                        menu.host.purchaseResult = choice;
                                        break;
                                }
                                break;
                            }
                            case 64:
                                menu.close();
                                break;
                            default:
                                break;
                        }
                        KeyInput.consume();
                    }
                    break;
                // Save (8) and quit (9) share three slots, wrapping over 0..2. Confirm in 8 saves
                // to the slot and returns to 6; confirm in 9 closes the menu and exits the game.
                // Cancel returns to 6.
                case 8:
                case 9:
                    menu.cursor.update();
                    if (KeyInput.getKey() != 0) {
                        switch (KeyInput.getKey()) {
                            case 1:
                                if (--menu.saveIndex < 0) {
                                    menu.saveIndex = 2;
                                }
                                break;
                            case 2:
                                if (++menu.saveIndex >= 3) {
                                    menu.saveIndex = 0;
                                }
                                break;
                            case 16:
                            case 32:
                                if (menu.mode == 8) {
                                    menu.host.saveOrLoad(menu.saveIndex, true);
                                    menu.setState(6);
                                    break;
                                }
                                menu.close();
                                Midlet.game.exit();
                                break;
                            case 64:
                                menu.setState(6);
                                break;
                            default:
                                break;
                        }
                        KeyInput.consume();
                    }
                    break;
                // Volume moves in steps of 10 within 0..100; reaching 0 mutes, and raising it
                // unmutes first. From volume 10, one step down gives 0 and mutes.
                case 10:
                    if (KeyInput.getKey() != 0) {
                        Audio audio = menu.host.game.audio;
                        switch (KeyInput.getKey()) {
                            case 4:
                                if (audio.volume > 9) {
                                    audio.setVolume(audio.volume - 10);
                                    if (audio.volume == 0) {
                                        audio.setMuted(true);
                                    }
                                }
                                break;
                            case 8:
                                if (audio.volume < 91) {
                                    if (audio.muted) {
                                        audio.setMuted(false);
                                    }
                                    audio.setVolume(audio.volume + 10);
                                }
                                break;
                            case 16:
                            case 32:
                            case 64:
                                // cancel restores the previous settings
                                if (KeyInput.getKey() == 64) {
                                    audio.setVolume(menu.savedVolume);
                                    audio.setMuted(menu.savedMuted);
                                } else {
                                    // Confirm keeps the new values by saving the settings.
                                    menu.host.game.mainScreen.saveSettings(true);
                                }
                                menu.setState(6);
                                break;
                            default:
                                break;
                        }
                        KeyInput.consume();
                    }
                    break;
                // The shop modes share one update routine.
                case 11:
                case 12:
                case 23:
                    menu.updateShop();
                    break;
                // Waits for the bank animation to end, then opens state 15.
                case 13:
                    menu.bank.update();
                    if (menu.bank.finished) {
                        menu.setState(15);
                    }
                    break;
                // Waits for the bank animation to end, then closes the menu.
                case 14:
                    menu.bank.update();
                    if (menu.bank.finished) {
                        menu.close();
                        menu.open = false;
                    }
                    break;
                // Six settings entries wrap between 0 and 5. The highlighted entry's frame
                // parameter chooses state 16, 19, 22 or 32 for values 0 to 3, and any other value
                // closes the menu and is stored in purchaseResult. Cancel goes to 14.
                case 15:
                    menu.bank.update();
                    menu.leftArrow.update();
                    menu.rightArrow.update();
                    if (KeyInput.getKey() != 0) {
                        switch (KeyInput.getKey()) {
                            case 4:
                                if (menu.settingsIndex > 0) {
                                    menu.settingsIndex--;
                                } else {
                                    menu.settingsIndex = 5;
                                }
                                menu.setState(15);
                                break;
                            case 8:
                                if (menu.settingsIndex < 5) {
                                    menu.settingsIndex++;
                                } else {
                                    menu.settingsIndex = 0;
                                }
                                menu.setState(15);
                                break;
                            case 16:
                            case 32: {
                                short choice;
                                switch (choice = menu.bank.frameParam(39, 4 + menu.settingsIndex, 0)) {
                                    case 0:
                                        menu.setState(16);
                                        break;
                                    case 1:
                                        menu.setState(19);
                                        break;
                                    case 2:
                                        menu.setState(22);
                                        break;
                                    case 3:
                                        menu.setState(32);
                                        break;
                                    default:
                                        menu.close();
                                        menu.host.purchaseResult = choice;
                                        break;
                                }
                                break;
                            }
                            case 64:
                                menu.setState(14);
                                break;
                            default:
                                break;
                        }
                        KeyInput.consume();
                    }
                    break;
                // Equipment view: keys 1 and 2 cycle members, 4 and 8 cycle slots within
                // GameUtil.slotCount, confirm opens mode 3 and cancel returns to 15. Whenever the
                // slot or member changes, the description follows the item in the current member's
                // slot, if that slot holds one.
                case 16:
                    menu.infoText.scroll();
                    menu.leftArrow.update();
                    menu.rightArrow.update();
                    menu.bank.update();
                    if (KeyInput.getKey() != 0) {
                        byte previous = menu.memberIndex;
                        switch (KeyInput.getKey()) {
                            case 1:
                                if (menu.memberIndex > 0) {
                                    menu.memberIndex--;
                                    break;
                                }
                                menu.memberIndex = (byte) (menu.members.length - 1);
                                break;
                            case 2:
                                menu.memberIndex++;
                                menu.memberIndex %= menu.members.length;
                                break;
                            case 4:
                            case 8: {
                                if (KeyInput.getKey() == 4) {
                                    if (menu.slotIndex > 0) {
                                        menu.slotIndex--;
                                    } else {
                                        menu.slotIndex = (short) (GameUtil.slotCount - 1);
                                    }
                                } else {
                                    menu.slotIndex++;
                                    menu.slotIndex %= GameUtil.slotCount;
                                }
                                // Slot 0 shows bank action 2, and every other slot shows action 3.
                                menu.bank.setAction(menu.slotIndex == 0 ? 2 : 3);
                                short itemId;
                                if ((itemId = menu.members[menu.memberIndex].equipment[menu.slotIndex]) >= 0) {
                                    TextItem item = ResourceLoader.getItem(itemId);
                                    menu.infoText.setText(item.description);
                                }
                                break;
                            }
                            case 16:
                            case 32:
                                menu.setState(3);
                                break;
                            case 64:
                                menu.setState(15);
                                break;
                            default:
                                break;
                        }
                        short itemId;
                        if (menu.memberIndex != previous && (itemId = menu.members[menu.memberIndex].equipment[menu.slotIndex]) >= 0) {
                            TextItem item = ResourceLoader.getItem(itemId);
                            menu.infoText.setText(item.description);
                        }
                        KeyInput.consume();
                    }
                    break;
                case 17:
                    menu.updateEquipConfirm();
                    break;
                case 18:
                    menu.updateItemMenu();
                    break;
                case 19:
                    menu.updateStatusMenu();
                    break;
                case 21:
                    menu.updateSkillMenu();
                    break;
                // Three tabs wrapping over 0..2; confirm opens state 24, 27 or 31 for the tab, and
                // a changed tab is redrawn through selectTab.
                case 22:
                    menu.bank.update();
                    menu.leftArrow.update();
                    menu.rightArrow.update();
                    if (KeyInput.getKey() != 0) {
                        short previous = menu.tabIndex;
                        switch (KeyInput.getKey()) {
                            case 4:
                                if (--menu.tabIndex < 0) {
                                    menu.tabIndex = 2;
                                }
                                break;
                            case 8:
                                menu.tabIndex++;
                                menu.tabIndex %= 3;
                                break;
                            case 16:
                            case 32:
                                menu.setState((new byte[]{24, 27, 31})[menu.tabIndex]);
                                break;
                            case 64:
                                menu.setState(15);
                                break;
                            default:
                                break;
                        }
                        KeyInput.consume();
                        if (menu.tabIndex != previous) {
                            menu.selectTab(menu.tabIndex, true);
                        }
                    }
                    break;
                case 24:
                case 27:
                case 31:
                    menu.updateTabList();
                    break;
                case 25:
                case 28:
                case 30:
                    menu.updateTabDetail();
                    break;
                case 26:
                    menu.updateItemUse();
                    break;
                case 29:
                    menu.updateEquipList();
                    break;
                case 5: // the help: drawn by paint, left through the system menu
                case 32:
                    menu.updateSystemMenu();
                    break;
                // Waits for the confirm dialog to report 1 or 2, then returns to system menu state
                // 32.
                case 33:
                    menu.infoText.scroll();
                    switch (menu.confirmDialog.result()) {
                        case 1:
                        case 2:
                            menu.setState(32);
                            break;
                        default:
                            break;
                    }
                    break;
                case 34:
                case 35:
                    menu.updateGemShop();
                    break;
                // Closes the menu once the message dialog reports 1 or 2.
                case 36: {
                    int result;
                    if ((result = menu.messageDialog.result()) != 1 && result != 2) {
                        break;
                    }
                    menu.close();
                    break;
                }
                default:
                    break;
            }
        }
        // Shake offsets and engine effects advance only while the menu is closed.
        if (this.menuScreen.isClosed()) {
            if (shaking) {
                shakeX = (byte) GameUtil.randomInt(4);
                shakeY = (byte) GameUtil.randomInt(4);
            }
            updateEffects(timedEffects);
        }
        // Particles are walked from the end of the list.
        if (particles != null) {
            for (int i = particles.size() - 1; i >= 0; i--) {
                Particle particle = (Particle) particles.elementAt(i);
                particle.ticks++;
                // move towards the target, at most speed pixels per axis
                if (!particle.paused && particle.moving && particle.ticks > 0) {
                    particle.ticks = 0;
                    // Each axis moves by the remaining distance, capped at speed: x at 10 heading
                    // for 25 at speed 4 moves 4, and from 22 it moves the last 3.
                    particle.dx = (short) (particle.targetX - particle.x);
                    if (Math.abs(particle.dx) > particle.speed) {
                        particle.dx = (short) (particle.speed * GameUtil.sign(particle.dx));
                    }
                    particle.dy = (short) (particle.targetY - particle.y);
                    if (Math.abs(particle.dy) > particle.speed) {
                        particle.dy = (short) (particle.speed * GameUtil.sign(particle.dy));
                    }
                    particle.x += particle.dx;
                    particle.y += particle.dy;
                    // Arrival stops the particle and lowers pendingCount, and activeCount too for
                    // a blocking particle.
                    if (particle.x == particle.targetX && particle.y == particle.targetY && particle.moving) {
                        particle.moving = false;
                        if (particle.blocking) {
                            Midlet.game.scriptEngine.activeCount--;
                        }
                        Midlet.game.scriptEngine.pendingCount--;
                    }
                }
            }
        }
        // Sprite effects whose animation has finished are finished, disposed and removed; the
        // index stays put after a removal.
        if (spriteEffects != null) {
            int i = 0;
            while (i < spriteEffects.size()) {
                SpriteEffect spriteEffect = (SpriteEffect) spriteEffects.elementAt(i);
                spriteEffect.animation.update();
                boolean done;
                if (spriteEffect.animation.finished) {
                    spriteEffect.finish();
                    done = true;
                } else {
                    done = false;
                }
                if (done) {
                    spriteEffect.dispose();
                    spriteEffects.removeElementAt(i);
                    continue;
                }
                i++;
            }
        }
        // Taken after all the releases above, so a hold that ended this tick does not delay the
        // script.
        this.wasActive = activeCount > 0;
        // A positive wait counts down; a negative one ends when the actor's sprite reports
        // finished.
        if (waitTicks != 0) {
            if (waitTicks > 0) {
                waitTicks--;
            } else {
                // negative values wait for an actor's animation to end
                Actor actor = this.game.map.findSpriteById(-waitTicks - 1);
                if (actor.sprite.finished) {
                    waitTicks = 0;
                }
            }
        }
        // Commands run only with nothing holding the queue and no wait left.
        if (!this.wasActive && waitTicks == 0) {
            if (commandQueue.commands.size() > 0) {
                waitingInput = false;
                runScript();
            }
        }
        // Actor movement is switched only when pendingCount crosses zero.
        if (pendingCount > 0 && !actorsHalted) {
            actorsHalted = true;
            Actor.movementEnabled = false;
        }
        if (pendingCount == 0 && actorsHalted) {
            actorsHalted = false;
            Actor.movementEnabled = true;
        }
        // The current state updates last, and not during a state change or while the menu is open.
        if (stateIndex != -1 && currentState != null && !busy && this.menuScreen != null && this.menuScreen.isClosed()) {
            currentState.update();
        }
    }

    /**
     * Disposes every particle and drops the list; a later 116 command creates a new one.
     */
    private void clearParticles() {
        if (particles == null) {
            return;
        }
        for (int i = particles.size() - 1; i >= 0; i--) {
            ((Particle) particles.elementAt(i)).dispose();
        }
        particles = null;
    }

    /**
     * Draws one frame. A pending purchase draws only the payment screen. Otherwise the current
     * state, particles and sprite effects are drawn shifted by the shake offsets; the translation
     * is then undone before the HUD or menu, the message box with its typed text and the engine
     * effects, so those stay steady.
     */
    public final void paint(Graphics g) {
        if (billing.pending) {
            billing.payment.paint(g);
        }
        if (billing.pending) {
            return;
        }
        if (shaking) {
            g.translate(shakeX, shakeY);
        }
        if (currentState != null) {
            currentState.paint(g);
        }
        if (particles != null) {
            for (int i = 0; i < particles.size(); i++) {
                Particle particle = (Particle) particles.elementAt(i);
                // Particles draw with a full 240 by 320 clip at their top-left corner, anchor 20
                // being TOP | LEFT.
                g.setClip(0, 0, 240, 320);
                g.drawImage(particle.image, particle.x, particle.y, 20);
            }
        }
        if (spriteEffects != null) {
            // Sprite effects are drawn around the screen center, 120, 160.
            for (int i = 0; i < spriteEffects.size(); i++) {
                ((SpriteEffect) spriteEffects.elementAt(i)).animation.paint(g, 120, 160);
            }
        }
        // Undoes whatever translation is in place, including the shake.
        if (shaking) {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
        }
        if (showHud) {
            MenuScreen menu = this.menuScreen;
            if (!menu.open) {
                if (menu.host.refreshFlag) {
                    // The closed-menu HUD sprite is drawn lower by slideOffset.
                    GameUtil.drawSpriteAt(g, menu.bank, 20, 5, false, 120, 160 + menu.slideOffset);
                }
            } else {
                switch (menu.mode) {
                    case 2:
                    case 3:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                        menu.paintPage(g);
                        break;
                    case 5:
                        menu.helpView.paint(g);
                        break;
                    // Main menu: the highlight is drawn at the rectangle of the selected entry.
                    case 6: {
                        GameUtil.drawSprite(g, menu.bank, 10, 11);
                        short[] positions = GameUtil.positions;
                        GameUtil.readRect(menu.bank, 10, 0 + menu.mainIndex, positions);
                        menu.bank.paint(g, positions[0], positions[1]);
                        break;
                    }
                    // Three save slots. The selected one gets a frame and a cursor. Each label is
                    // centered, so a label 80 pixels wide in a 200-pixel slot starts 60 pixels in,
                    // and text 18 pixels high is centered vertically.
                    case 8:
                    case 9: {
                        GameUtil.drawSprite(g, menu.bank, 21, 5);
                        short[] positions = GameUtil.positions;
                        for (int i = 0; i < 3; i++) {
                            GameUtil.readRect(menu.bank, 21, i, positions);
                            short slotX = positions[0];
                            short slotY = positions[1];
                            short slotWidth = positions[2];
                            short slotHeight = positions[3];
                            if (menu.saveIndex == i) {
                                GameUtil.drawSpriteAt(g, menu.bank, 22, 0, false, slotX, slotY);
                                GameUtil.moduleRect(menu.bank, 22, 0, positions, false);
                                menu.cursor.paint(g, slotX + positions[0], slotY + positions[1]);
                            }
                            GameUtil.drawText(g, menu.saveLabels[i], slotX + (slotWidth - menu.saveLabelWidths[i] >> 1),
                                    slotY + (slotHeight - 18 >> 1));
                        }
                        break;
                    }
                    // The volume bar frame is volume / 10, so 70 shows frame 7.
                    case 10: {
                        GameUtil.drawSprite(g, menu.bank, 23, 4);
                        short[] positions = GameUtil.positions;
                        GameUtil.readRect(menu.bank, 23, 0, positions);
                        menu.volumeBar.paintFrame(g, menu.host.game.audio.volume / 10, positions[0], positions[1]);
                        break;
                    }
                    // Shop: gold in large digits, the item list, and in mode 12 the detail panel.
                    case 11:
                    case 12: {
                        GameUtil.drawSprite(g, menu.bank, 24, 6);
                        short[] positions = GameUtil.positions;
                        GameUtil.readRect(menu.bank, 24, 3, positions);
                        GameUtil.drawNumber(g, GameUtil.largeDigitFont, positions[0], positions[1], menu.host.gold, false, true);
                        menu.itemList.paint(g);
                        if (menu.mode == 12) {
                            menu.paintShopDetail(g);
                        }
                        break;
                    }
                    case 13:
                    case 14:
                    case 15:
                        GameUtil.drawSprite(g, menu.bank, 39, 10);
                        menu.bank.paint(g, 120, 160);
                        if (menu.mode == 15) {
                            menu.paintArrows(g, 39);
                        }
                        break;
                    // Gem shop: the list and the gem count; mode 35 adds member portraits and a
                    // cursor beside the selected member.
                    case 34:
                    case 35: {
                        GameUtil.drawSprite(g, menu.bank, 27, 6);
                        menu.gemItemList.paint(g);
                        short[] positions = GameUtil.positions;
                        GameUtil.readRect(menu.bank, 27, 3, positions);
                        GameUtil.drawNumberInRect(g, GameUtil.smallDigitFont, 5, menu.host.gems, positions);
                        if (menu.mode == 35) {
                            GameUtil.drawSprite(g, menu.bank, 14, 5);
                            int cursorX = 0;
                            int cursorY = 0;
                            for (int i = 0; i < menu.members.length; i++) {
                                GameUtil.readRect(menu.bank, 14, i, positions);
                                short slotX = positions[0];
                                short slotY = positions[1];
                                GameUtil.drawSpriteAt(g, menu.bank, 15, 1, false, slotX, slotY);
                                GameUtil.readRect(menu.bank, 15, 0, positions, false);
                                int memberX = slotX + positions[0];
                                int memberY = slotY + positions[1];
                                menu.memberPanel.paintMember(g, memberX, memberY, menu.members[i].iconFor(0));
                                if (i == menu.memberIndex) {
                                    cursorX = memberX + positions[2];
                                    cursorY = memberY + (positions[3] >> 1);
                                }
                            }
                            menu.cursor.paint(g, cursorX, cursorY);
                        }
                        break;
                    }
                    case 36:
                        GameUtil.drawSprite(g, menu.bank, 28, 3);
                        menu.messageDialog.paint(g);
                        break;
                    default:
                        break;
                }
            }
        }
        // The message box is drawn when it is visible or not hidden.
        MessageBox box = this.messageBox;
        if (box.visible || !box.hidden) {
            ImageBank bank = box.host.menuScreen.bank;
            // A portrait draws two frames at layout positions that depend on alternateLayout.
            if (box.portrait != null) {
                short[] positions = GameUtil.positions;
                GameUtil.moduleRect(bank, box.alternateLayout ? 1 : 0, 1, positions);
                box.portrait.paintFrame(g, 0, positions[0], positions[1]);
                GameUtil.moduleRect(bank, box.alternateLayout ? 1 : 0, 2, positions);
                box.portrait.paintFrame(g, 1, positions[0], positions[1]);
            }
            g.setClip(0, 0, 240, 320);
            // Draws the box background for the standard position. Compact boxes draw their own
            // frame plus any choice menu, then only effects follow, and the text is not drawn in
            // that case.
            if (box.showing && !box.customPosition) {
                if (box.compact) {
                    if (box.text.length() != 0) {
                        GameUtil.drawBox(g, !box.choiceMode && !box.nameMode ? 0 : 1, box.compactX, box.compactY,
                                box.compactWidth, box.compactHeight);
                    }
                    if (box.choiceMenu != null) {
                        GameUtil.drawBox(g, 1, box.choiceMenu.bounds[0] - 10, box.choiceMenu.bounds[1] - 10,
                                box.choiceMenu.bounds[2] + 20 + 9 + 4, box.choiceArea[1]);
                    }
                    paintEffects(g, timedEffects);
                    return;
                }
                if (box.text.length() != 0) {
                    if (!box.choiceMode && !box.nameMode) {
                        GameUtil.drawSprite(g, bank, box.alternateLayout ? 1 : 0, 1);
                    } else {
                        GameUtil.drawBox(g, !box.choiceMode && !box.nameMode ? 0 : 1, box.boxX, box.boxY, box.boxWidth,
                                box.boxHeight);
                    }
                }
            }
            // Sets the text origin and wrap width: the layout rectangle for normal text, boxX and
            // boxY for custom positions, or 9 and 4 pixels inside the box for choice and name
            // entry, where each line also starts at its own lineOffsets entry.
            int lines = 0;
            short wrapWidth = 0;
            int left;
            int y;
            if (!box.choiceMode && !box.nameMode) {
                if (box.customPosition) {
                    left = box.boxX;
                    y = box.boxY;
                    wrapWidth = 0;
                } else {
                    short[] positions = GameUtil.positions;
                    GameUtil.readRect(bank, box.alternateLayout ? 1 : 0, 0, positions);
                    left = positions[0];
                    y = positions[1];
                    wrapWidth = positions[2];
                }
            } else {
                left = box.boxX + 9;
                y = box.boxY + 4;
            }
            if (box.choiceMenu != null) {
                GameUtil.drawBox(g, 1, box.choiceMenu.bounds[0] - 10, box.choiceMenu.bounds[1] - 10,
                        box.choiceMenu.bounds[2] + 20 + 9 + 4, box.choiceMenu.bounds[3] + 20);
                box.choiceMenu.paint(g);
            }
            g.setColor(GameUtil.textColor);
            boolean bold = false;
            int x = left;
            if (box.choiceMode || box.nameMode) {
                x += box.lineOffsets[0];
            }
            int lineIndex = 0;
            // drawn counts characters from firstChar so the loop can stop at charLimit.
            int drawn = box.firstChar;
            int index;
            // draw the typed part of the text; backslash codes change color, font, icons and lines
            for (index = 0; index < box.visibleChars; index++) {
                char ch;
                // A backslash and the character after it form one code and are not drawn: \3 sets
                // palette color 3, \b and \c switch between highlight and text color, \f and \g
                // turn bold on and off, \n breaks the line, and \d and \e draw icons 19 and 16
                // pixels wide.
                if ((ch = box.text.charAt(index)) == '\\') {
                    char code;
                    if ((code = box.text.charAt(index + 1)) >= '0' && code <= '9') {
                        g.setColor(GameUtil.palette[code - 48]);
                    } else {
                        switch (code) {
                            case 'b':
                            case 'c':
                                g.setColor(code == 'b' ? GameUtil.highlightColor : GameUtil.textColor);
                                break;
                            case 'd':
                                if (index >= box.firstChar) {
                                    g.drawImage(GameUtil.iconD, x, y + 3, 20);
                                    drawn++;
                                    x += 19;
                                    index++;
                                    continue;
                                }
                                break;
                            case 'e':
                                if (index >= box.firstChar) {
                                    g.drawImage(GameUtil.iconE, x, y + 1, 20);
                                    drawn++;
                                    x += 16;
                                    index++;
                                    continue;
                                }
                                break;
                            case 'f':
                            case 'g':
                                bold = code == 'f';
                                break;
                            case 'n':
                                lineIndex++;
                                // A line break before firstChar only advances lineIndex, keeping
                                // the per-line offsets aligned with the text that scrolled away.
                                if (index >= box.firstChar) {
                                    lines++;
                                    // Reaching maxLines stops typing here, so the page ends at
                                    // this break.
                                    if (lines >= box.maxLines) {
                                        box.typing = false;
                                        box.visibleChars = index + 1;
                                        continue;
                                    }
                                    x = left;
                                    if (box.choiceMode || box.nameMode) {
                                        x += box.lineOffsets[lineIndex];
                                    }
                                    y += 21;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // When the code sits at the typing edge, visibleChars is pushed one further so
                    // the code's second character counts as typed.
                    if (index >= box.visibleChars - 1) {
                        box.visibleChars++;
                    }
                    index++;
                    // A backslash before a double quote draws the quote itself.
                    if (code != '"') {
                        continue;
                    }
                    ch = code;
                }
                if (index >= box.firstChar) {
                    int wrap;
                    if (!box.choiceMode && !box.nameMode) {
                        if (box.customPosition) {
                            // Custom-positioned text wraps at lineWidth when it is positive, else
                            // at GameUtil.defaultLineWidth, and at boxWidth - 9 when that default
                            // is -1.
                            if ((wrap = box.lineWidth > 0 ? box.lineWidth : GameUtil.defaultLineWidth) == -1) {
                                wrap = box.boxWidth - 9;
                            }
                        } else {
                            wrap = wrapWidth;
                        }
                    } else {
                        wrap = box.boxWidth - 9;
                    }
                    if (x + GameUtil.charWidth(ch) > wrap + left) {
                        lineIndex++;
                        lines++;
                        if (lines >= box.maxLines) {
                            box.typing = false;
                            box.visibleChars = index;
                            break;
                        }
                        x = left;
                        if (box.choiceMode || box.nameMode) {
                            x += box.lineOffsets[lineIndex];
                        }
                        y += 21;
                    }
                    x += GameUtil.drawChar(g, ch, x, y + 1, bold);
                    drawn++;
                }
                if (drawn >= box.charLimit) {
                    break;
                }
            }
            // Typing ends once every character has been shown.
            if (box.typing && index >= box.text.length()) {
                box.typing = false;
            }
            // When typing is done the continue arrow appears, at the box corner for name entry or
            // at the layout position for normal text; choice mode shows none.
            if (!box.typing && !box.choiceMode) {
                if (box.nameMode) {
                    box.arrow.paint(g, box.boxX + box.boxWidth - 9, box.boxY + box.boxHeight - 4);
                } else if (box.text.length() != 0) {
                    short[] positions = GameUtil.positions;
                    GameUtil.moduleRect(bank, box.alternateLayout ? 1 : 0, 0, positions);
                    box.arrow.paint(g, positions[0], positions[1]);
                }
            }
        }
        paintEffects(g, timedEffects);
    }

    /**
     * Draws only the effects created in the current state, comparing each effect's scene with
     * stateIndex.
     */
    public final void paintEffects(Graphics g, Vector effects) {
        int size = effects.size();
        for (int i = 0; i < size; i++) {
            TimedEffect effect;
            if ((effect = (TimedEffect) effects.elementAt(i)).scene == stateIndex) {
                effect.paint(g);
            }
        }
    }

    private Actor findActor(int index) {
        return game.map.findSpriteById(index);
    }

    /**
     * Resolves name tokens in place, so GameUtil.evalList sees only numbers and operators.
     * Scanning from the end finds the innermost [ first: for `13 [ 2 ] + 1 with variables[2] = 7,
     * removing [ 2 ] leaves `13 + 1, which becomes 7 + 1. After each bracket replacement the scan
     * restarts at the end.
     */
    private void evaluateArgs(Vector vector) {
        // resolves indexed lookups like "name [ expr ]" and plain value names, right to left
        int i = vector.size() - 1;
        int index = 0;
        while (i >= 0) {
            String string;
            if ((string = (String) vector.elementAt(i)).equals("[")) {
                int code;
                // The token before [ chooses the lookup; for names not listed here the bracket
                // stays and the scan moves left.
                switch (code = GameUtil.commandCode((String) vector.elementAt(i - 1))) {
                    case 10, 13, 14, 28, 29, 67, 71, 79, 112, 117, 118, 119, 124 -> {
                        int count = 0;
                        for (int j = i + 1; j < vector.size() && !((String) vector.elementAt(j)).equals("]"); j++) {
                            count++;
                        }
                        if (count != 0) {
                            // A single index token is parsed directly; several tokens are
                            // evaluated as an expression.
                            if (count == 1) {
                                index = Integer.parseInt((String) vector.elementAt(i + 1));
                                for (int j = 0; j < 3; j++) {
                                    vector.removeElementAt(i);
                                }
                            } else {
                                Vector inner = new Vector();
                                for (int j = 0; j < count; j++) {
                                    inner.addElement(vector.elementAt(i + 1 + j));
                                }
                                for (int j = count + 2; j > 0; j--) {
                                    vector.removeElementAt(i);
                                }
                                index = GameUtil.evalList(inner);
                            }
                            int value = 0;
                            boolean numeric = true;
                            switch (code) {
                                // Lookups: 10 is an actor's marked flag, 13 a variable, 14 bit 0
                                // of a script's flags, 28 a switch bit, 29 an item count, 67 an
                                // owned purchase, 71 stat 0 of a party member or 0 if absent, 79
                                // an event's active byte, 112 the held value, and 124 whether an
                                // actor's sprite finished. 117, 119 and 118 put text in place of
                                // the name instead of a number.
                                case 10 -> value = this.game.map.findSpriteById(index).marked ? 1 : 0;
                                case 13 -> value = variables[index];
                                case 14 -> value = (ResourceLoader.getScript(index).flags & 1) != 0 ? 1 : 0;
                                case 28 -> value = GameUtil.isSet(switchBits, (short) index) ? 1 : 0;
                                case 29 -> value = ResourceLoader.getItem(index).count;
                                case 67 -> value = GameUtil.isSet(billing.flags, index) ? 1 : 0;
                                case 71 -> {
                                    PlayerRecord record;
                                    if ((record = findRecord(index)) != null) {
                                        value = record.stats[0];
                                    }
                                }
                                case 79 -> value = ResourceLoader.getMapEvent(index).active;
                                case 112 -> value = GameUtil.holdValue;
                                case 117, 119 -> {
                                    TextItem item = ResourceLoader.getItem(index);
                                    vector.setElementAt(code == 117 ? item.name : item.description, i - 1);
                                    numeric = false;
                                }
                                case 118 -> {
                                    vector.setElementAt(ResourceLoader.getActorInfo(index).text, i - 1);
                                    numeric = false;
                                }
                                case 124 -> value = findActor(index).sprite.finished ? 1 : 0;
                                default -> numeric = false;
                            }
                            if (numeric) {
                                vector.setElementAt(Integer.toString(value), i - 1);
                            }
                            i = vector.size() - 1;
                        }
                        continue;
                    }
                    case 16, 72 -> {
                        // two bracketed arguments
                        int second = 0;
                        // Two bracket groups follow the name: `16 [ 4 ] [ 1 ] reads actor 4's y.
                        // After the first group is removed, the second one starts at the same
                        // position, so the same loop finds it.
                        for (int part = 0; part < 2; part++) {
                            int count = 0;
                            int j = i + 1;
                            while (j < vector.size()) {
                                if (!((String) vector.elementAt(j)).equals("]")) {
                                    count++;
                                    j++;
                                    continue;
                                }
                                if (count > 0) {
                                    Vector inner = new Vector();
                                    for (int k = 0; k < count; k++) {
                                        inner.addElement(vector.elementAt(k + i + 1));
                                    }
                                    for (int k = 0; k < count + 2; k++) {
                                        vector.removeElementAt(i);
                                    }
                                    if (part == 0) {
                                        index = GameUtil.evalList(inner);
                                    } else {
                                        second = GameUtil.evalList(inner);
                                    }
                                }
                                break;
                            }
                        }
                        boolean numeric = true;
                        int value = 0;
                        // 72 gives 1 when the party member given first has learned the skill id
                        // given second, and 0 otherwise.
                        if (code != 16) {
                            PlayerRecord record = findRecord(index);
                            int learned = record != null ? record.skills.size : 0;
                            for (int j = 0; j < learned; j++) {
                                if (record.skills.values[j] == second) {
                                    value = 1;
                                    break;
                                }
                            }
                        } else {
                            Actor actor = findActor(index);
                            // For 16, a second value of 0, 1 or 2 gives x, y or direction, and 3
                            // sums the frame durations of the current action.
                            switch (second) {
                                case 0 -> value = actor.posX;
                                case 1 -> value = actor.posY;
                                case 2 -> value = findActor(index).direction;
                                case 3 -> {
                                    short frames = actor.sprite.frameCount(actor.sprite.action);
                                    for (int j = 0; j < frames; j++) {
                                        value += actor.sprite.frameDuration(actor.sprite.action, actor.sprite.frameAt(actor.sprite.action, j));
                                    }
                                }
                                default -> numeric = false;
                            }
                        }
                        if (numeric) {
                            vector.setElementAt(Integer.toString(value), i - 1);
                        }
                        i = vector.size() - 1;
                        continue;
                    }
                    default -> {
                        i--;
                        continue;
                    }
                }
            }
            // Plain names without brackets become values: 15 a non-negative random number and 17
            // any random int, 30 gems, 44 purchaseResult, 65 and 66 the 240 and 320 screen size
            // that paint clips to, 71 the highest stat 0 in the party, 78 the map id, 87 gold, 97
            // the number 18, 112 the held value and 120 textVariant. Other tokens are left for
            // evalList.
            int value = 0;
            boolean numeric = true;
            int code;
            switch (code = GameUtil.commandCode(string)) {
                case 15, 17 -> {
                    value = GameUtil.rng.nextInt();
                    if (code == 15) {
                        value = Math.abs(value);
                    }
                }
                case 30 -> value = gems;
                case 44 -> value = purchaseResult;
                case 65 -> value = 240;
                case 66 -> value = 320;
                case 71 -> {
                    value = 0;
                    for (int j = 0; j < partyMembers.size(); j++) {
                        int level;
                        if ((level = ((PlayerRecord) partyMembers.elementAt(j)).stats[0]) > value) {
                            value = level;
                        }
                    }
                }
                case 78 -> value = this.game.map.mapId;
                case 87 -> value = gold;
                case 97 -> value = 18;
                case 112 -> value = GameUtil.holdValue;
                case 120 -> value = textVariant;
                default -> numeric = false;
            }
            if (numeric) {
                vector.setElementAt(Integer.toString(value), i);
            }
            i--;
        }
    }

    /**
     * Disposes every effect without calling finish, unlike updateEffects, and empties the list.
     */
    private static void resetEffects(Vector effects) {
        for (int i = 0; i < effects.size(); i++) {
            ((TimedEffect) effects.elementAt(i)).dispose();
        }
        effects.removeAllElements();
    }

    /**
     * Builds a scene from /scene/<mapId>.sce. It first clears per-scene state: effects, sounds,
     * images, shake, sprite effects, particles, tint and spotlight. It then reads the header,
     * actors, triggers and markers, loads the tile image and map data, places the player at
     * targetX, targetY and queues the scene's start scripts ahead of waiting commands. Triggers,
     * markers and the encounter table are rebuilt only when mapId differs from the current one.
     */
    private void loadScene(int mapId, int targetX, int targetY, int direction) {
        this.game.setLoading(true);
        resetEffects(timedEffects);
        showHud = true;
        setSound(null, false);
        setMusic(null, false);
        shaking = false;
        this.game.playerScreen.background = 0;
        if (spriteEffects != null) {
            for (int i = 0; i < spriteEffects.size(); i++) {
                SpriteEffect spriteEffect;
                (spriteEffect = (SpriteEffect) spriteEffects.elementAt(i)).finish();
                spriteEffect.dispose();
            }
            spriteEffects = null;
        }
        GameMap map = this.game.map;
        map.setSpotlight(false);
        resetEffects(map.effects);
        // Compared before mapId is overwritten.
        boolean newMap = mapId != map.mapId;
        map.mapId = mapId;
        map.playerControl = false;
        map.player.enabled = true;
        map.player.setBehavior(ResourceLoader.getBehavior("manual"));
        map.tintColor = -1;
        map.game.scriptEngine.clearParticles();
        ResourceLoader.onSceneChange();
        if (newMap) {
            map.markers.removeAllElements();
            map.triggers.removeAllElements();
        }
        GameUtil.beginRead(new StringBuffer().append("/scene/").append(map.mapId).append(".sce").toString());
        short picture = GameUtil.readShort();
        short mapData = GameUtil.readShort();
        StringBuffer buf;
        (buf = new StringBuffer()).append("/mapdata/").append(mapData).append(".map");
        String mapPath = buf.toString();
        buf.delete(0, buf.length());
        // The map data counts as unchanged when its path ends with the viewport's current path.
        boolean sameMapData = map.viewport.path != null && mapPath.endsWith(map.viewport.path);
        // drop scene actors, keeping persistent ones when the map data is unchanged
        int actorIndex = 0;
        while (actorIndex < map.sprites.size()) {
            Actor actor;
            // Kind 0 actors always stay, and actors with id -1 stay when the map data is
            // unchanged; all others are stopped and removed. The index advances only past kept
            // actors.
            if ((actor = (Actor) map.sprites.elementAt(actorIndex)).kind == 0) {
                actorIndex++;
                continue;
            }
            if (sameMapData && actor.id == -1) {
                actorIndex++;
                continue;
            }
            actor.stop();
            map.sprites.removeElementAt(actorIndex);
        }
        // Requests a collection after dropping actors and before new ones are read.
        System.gc();
        if (newMap) {
            String grid;
            // The encounter grid is rows split by '/' and columns split by ',', so 1,2/3 gives
            // {{1, 2}, {3}}. A null string clears the table. On the same map the string is skipped
            // to keep the stream in step.
            if ((grid = GameUtil.readString()) != null) {
                String[][] rows = GameUtil.split(grid, '/', ',');
                map.encounterTable = new short[rows.length][];
                for (int row = 0; row < rows.length; row++) {
                    map.encounterTable[row] = new short[rows[row].length];
                    for (int column = 0; column < rows[row].length; column++) {
                        map.encounterTable[row][column] = (short) Integer.parseInt(rows[row][column]);
                    }
                }
            } else {
                map.encounterTable = null;
            }
        } else {
            GameUtil.skipString();
        }
        // 1 here allows saving in this scene.
        map.saveAllowed = GameUtil.readByte();
        String[][] startScripts = GameUtil.readStrings();
        byte spriteCount = GameUtil.readByte();
        // Actors are read in file order, and the countdown only counts them. Fields that are not
        // kept are still read so the stream stays in step with the format.
        for (int n = spriteCount - 1; n >= 0; n--) {
            byte id = GameUtil.readByte();
            short x = GameUtil.readShort();
            short y = GameUtil.readShort();
            String[][] frames = GameUtil.readStrings();
            byte kind = GameUtil.readByte();
            GameUtil.readString();
            byte actorDirection = GameUtil.readByte();
            byte layer = GameUtil.readByte();
            String name = GameUtil.readString();
            String[][] scripts = GameUtil.readStrings();
            Script script = null;
            if (scripts != null) {
                script = new Script();
                for (int k = 0; k < scripts.length; k++) {
                    script.add(scripts[k]);
                }
            }
            String behaviorName = GameUtil.readString();
            byte moveType = GameUtil.readByte();
            byte speed = GameUtil.readByte();
            GameUtil.readByte();
            // Kind 2 actors ignore their stored behavior and speed: they chase at speed 1, facing
            // a random direction.
            if (kind == 2) {
                behaviorName = "chase";
                speed = 1;
                actorDirection = (byte) GameUtil.randomInt(4);
            }
            Actor sprite;
            (sprite = new Actor(id, kind, layer, moveType, name, ResourceLoader.getBehavior(behaviorName), script, speed, frames))
                    .setPosition(x, y, actorDirection);
            map.sprites.addElement(sprite);
        }
        // The trigger count is read in both cases so the stream stays aligned.
        byte triggerCount = GameUtil.readByte();
        if (newMap) {
            for (int n = triggerCount - 1; n >= 0; n--) {
                Trigger trigger;
                (trigger = new Trigger()).enabled = true;
                trigger.kind = GameUtil.readByte();
                trigger.level = GameUtil.readByte();
                trigger.startX = GameUtil.readShort();
                trigger.startY = GameUtil.readShort();
                trigger.width = GameUtil.readShort();
                trigger.height = GameUtil.readShort();
                trigger.scripts = GameUtil.readStrings();
                map.triggers.addElement(trigger);
            }
        } else {
            // Each trigger is 10 fixed bytes (kind and level bytes and four shorts), then its scripts.
            for (int n = triggerCount - 1; n >= 0; n--) {
                GameUtil.skip(10);
                GameUtil.skipString();
            }
            // Triggers kept from before are all re-enabled, undoing any 85 from the last visit.
            for (int n = map.triggers.size() - 1; n >= 0; n--) {
                ((Trigger) map.triggers.elementAt(n)).enabled = true;
            }
        }
        byte markerCount = GameUtil.readByte();
        if (newMap) {
            for (int n = markerCount - 1; n >= 0; n--) {
                byte markerId = GameUtil.readByte();
                byte markerB = GameUtil.readByte();
                byte markerC = GameUtil.readByte();
                String markerName = GameUtil.readString();
                // The marker receives the third byte before the second in its constructor
                // arguments.
                map.markers.addElement(new Marker(markerId, markerC, markerB, 0, markerName));
            }
        } else {
            // Each marker's fixed part is 3 bytes, then its text.
            for (int n = markerCount - 1; n >= 0; n--) {
                GameUtil.skip(3);
                GameUtil.skipString();
            }
        }
        GameUtil.endRead();
        // buf was emptied after building the map path and is reused here for the picture name.
        buf.append("mappic/").append(picture);
        String picturePath = buf.toString();
        TileMap tileMap = map.viewport;
        tileMap.offsetX = 0;
        tileMap.offsetY = 0;
        tileMap.dirty = false;
        tileMap.ready = false;
        // The tile image is replaced only when its name changes. tilesPerRow assumes 24-pixel
        // tiles, so a 240-pixel-wide image gives 10.
        if (tileMap.imageName == null || !picturePath.endsWith(tileMap.imageName)) {
            if (tileMap.imageName != null) {
                ResourceLoader.unloadImage(tileMap.imageName);
            }
            tileMap.imageName = picturePath;
            tileMap.image = ResourceLoader.getCachedImage(tileMap.imageName);
            tileMap.tilesPerRow = (short) (tileMap.image.getWidth() / 24);
        }
        tileMap.load(mapPath);
        // The camera follows the player again after any earlier 33.
        map.target = map.player;
        map.player.setPosition(targetX, targetY, (byte) direction);
        map.applyEvents();
        map.viewport.setPosition(targetX, targetY);
        map.viewport.update();
        // Start scripts are placed ahead of commands already waiting, so commands queued after a 6
        // run after them.
        map.game.scriptEngine.queueScript(startScripts, true);
        map.refreshSolidActors();
        // The menu is reset and the loading screen removed last.
        menuScreen.reset();
        this.game.setLoading(false);
    }

    /**
     * Splits on spaces, resolves names through evaluateArgs, then evaluates the tokens: `13 [ 0 ]
     * * 2 with variables[0] = 4 gives 8.
     */
    private int evalExpression(String expr) {
        Vector tokens = new Vector();
        GameUtil.splitInto(expr, " ", tokens);
        evaluateArgs(tokens);
        return GameUtil.evalList(tokens);
    }

    /**
     * Runs the script of a trigger the actor has just entered with its 24-pixel box at x, y, and
     * returns true when that script executed a command. Triggers fire only while the player has
     * control and no tint is set. They are scanned from last to first, so later triggers win.
     */
    public final boolean checkTrigger(Actor actor, int x, int y) {
        GameMap map = game.map;
        String[][] script;
        found: {
            if (map.playerControl && map.tintColor == -1) {
                for (int counter = map.triggers.size() - 1; counter >= 0; counter--) {
                    Trigger trigger;
                    if ((trigger = (Trigger) map.triggers.elementAt(counter)).enabled) {
                        boolean contact = false;
                        switch (trigger.level) {
                            case 0 -> {
                                // Level 0 needs the whole 24-pixel box inside, tested at its inner
                                // corners one pixel in.
                                if (GameUtil.contains(x + 1, y + 1, trigger.startX, trigger.startY, trigger.width, trigger.height)
                                        && GameUtil.contains(x + 23, y + 23, trigger.startX, trigger.startY, trigger.width, trigger.height)) {
                                    contact = true;
                                }
                            }
                            case 1 -> {
                                // Level 1 fires on any overlap with the box.
                                if (GameUtil.rectsOverlap(x, y, 24, 24, trigger.startX, trigger.startY, trigger.width, trigger.height)) {
                                    contact = true;
                                }
                            }
                            case 2 -> {
                                // Level 2 fires when the box's center point is inside.
                                if (GameUtil.contains(x + 12, y + 12, trigger.startX, trigger.startY, trigger.width, trigger.height)) {
                                    contact = true;
                                }
                            }
                            default -> {
                            }
                        }
                        if (contact) {
                            // fire only when entering a different trigger
                            if (trigger.kind != actor.triggerKind) {
                                actor.triggerKind = trigger.kind;
                                script = trigger.scripts;
                                break found;
                            }
                            // While the actor is still inside a trigger of the remembered kind,
                            // nothing runs, so standing on it fires once.
                            script = null;
                            break found;
                        }
                    }
                }
            }
            // Touching nothing clears the remembered kind, so re-entering fires again.
            actor.triggerKind = -1;
            script = null;
        }
        // The script is added at the end of the queue and run at once, within this call, rather
        // than on the next update.
        if (queueScript(script, false)) {
            commandRan = false;
            runScript();
            if (commandRan) {
                // Pending keys are consumed once the trigger's script has run a command.
                KeyInput.consume();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when stat 0 plus one would pass 99, so a record at 99 gets nothing while one
     * at 98 proceeds. Otherwise it adjusts stat 0 by 1 and stat 14 by -experience. It then finds
     * the GameUtil.levelTable row whose first column equals getStat(2) and applies its columns: 1
     * and 2 to stats 2 and 4, which then feed stats 1 and 3, and 3 to 7 to stats 7, 8, 9, 10 and
     * 12.
     */
    public final boolean levelUp(PlayerRecord record, int experience) {
        if (record.stats[0] + 1 > 99) {
            return false;
        }
        record.adjust(0, 1, false);
        record.adjust(14, -experience, true);
        int row = -1;
        for (int i = 0; i < GameUtil.levelTable.length; i++) {
            if (GameUtil.levelTable[i][0] == record.getStat(2)) {
                row = i;
                break;
            }
        }
        record.adjust(2, GameUtil.levelTable[row][1], false);
        record.adjust(4, GameUtil.levelTable[row][2], false);
        record.adjust(1, record.stats[2], true);
        record.adjust(3, record.stats[4], true);
        record.adjust(7, GameUtil.levelTable[row][3], false);
        record.adjust(8, GameUtil.levelTable[row][4], false);
        record.adjust(9, GameUtil.levelTable[row][5], false);
        record.adjust(10, GameUtil.levelTable[row][6], false);
        record.adjust(12, GameUtil.levelTable[row][7], false);
        record.changed = false;
        // rewards unlocked at this level
        for (int i = 0; i < GameUtil.rewardTable.length; i++) {
            // Reward rows hold a level, an item id and a member id; rows matching the new stat 0
            // and this member grant the item.
            short[] reward = GameUtil.rewardTable[i];
            if (record.stats[0] == reward[0] && record.id == reward[2]) {
                TextItem item;
                // Type 2 items are learned by the member and shown with message 4; other items add
                // one to stock and are shown with message 2.
                switch ((item = ResourceLoader.getItem(reward[1])).type) {
                    case 2 -> {
                        giveReward(record.id, reward[1]);
                        showMessage(-1, new StringBuffer().append(record.name).append(GameUtil.messages[4]).append(item.name).toString(),
                                null, true, 0);
                    }
                    default -> {
                        ResourceLoader.addValue(reward[1], 1);
                        showMessage(-1, new StringBuffer().append(GameUtil.messages[2]).append(item.name).toString(), null, true, 0);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Teaches an item to the party member with this id, or else to the reserve member with it; no
     * match does nothing.
     */
    private void giveReward(int id, int itemId) {
        PlayerRecord record = findRecord(id);
        TextItem item = ResourceLoader.getItem(itemId);
        if (record != null) {
            record.learn(item, true, true);
            return;
        }
        for (int i = 0; i < reserveMembers.size(); i++) {
            PlayerRecord reserve;
            if ((reserve = (PlayerRecord) reserveMembers.elementAt(i)).id == id) {
                reserve.learn(item, true, true);
                return;
            }
        }
    }

    /**
     * Arguments are escape allowed (1), battle id and boss flag (1), then enemy ids: `70 1 12 0 5
     * 5 sets canEscape for battle 12 with two enemy records of id 5. Party members are added
     * first, in party order.
     */
    private void startBattle(String[] string) {
        game.playerScreen.canEscape = Integer.parseInt(string[1]) == 1;
        game.playerScreen.battleId = (short) Integer.parseInt(string[2]);
        game.playerScreen.bossBattle = Integer.parseInt(string[3]) == 1;
        for (int i = 0; i < partyMembers.size(); i++) {
            PlayerRecord record = (PlayerRecord) partyMembers.elementAt(i);
            game.playerScreen.addMember(record);
        }
        int enemyCount = string.length - 4;
        for (int i = 0; i < enemyCount; i++) {
            game.playerScreen.addMember(new PlayerRecord(Integer.parseInt(string[i + 4]), true));
        }
        changeState(STATE_PLAYER);
    }

    /**
     * Builds a label for each of the three slots: the message at index 29 for missing or empty
     * slots, or the save timestamp wrapped in \f and \g so the message renderer draws it bold. Any
     * failure, including a missing store, leaves the defaults.
     */
    public static String[] getSaveSummaries() {
        String[] saveSlots = {GameUtil.messages[29], GameUtil.messages[29], GameUtil.messages[29]};
        try {
            RecordStore recordStore = RecordStore.openRecordStore("rpg2_v2_record", false);
            int recordCount = recordStore.getNumRecords();
            StringBuffer summaryBuffer = new StringBuffer();
            for (int slot = 0; slot < recordCount; slot++) {
                byte[] recordData = recordStore.getRecord(slot + 1);
                ByteArrayInputStream bais = new ByteArrayInputStream(recordData);
                DataInputStream dis;
                if ((dis = new DataInputStream(bais)).readByte() != 0) {
                    saveSlots[slot] = summaryBuffer.append("\\f").append(dis.readUTF()).append("\\g").toString();
                    summaryBuffer.delete(0, summaryBuffer.length());
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
        }
        return saveSlots;
    }

    /**
     * For items whose kinds[1] is 4, replaces ##0 with kinds[5 + 2 * textVariant], so textVariant
     * 1 reads kinds[7]. Other items return the text unchanged.
     */
    public final String localize(TextItem item, String text) {
        if (item.kinds[1] == 4) {
            return GameUtil.replaceToken(text, "##0", Integer.toString(item.kinds[4 + 2 * textVariant + 1]));
        }
        return text;
    }

    /**
     * Scans the party from the last member; an id not in the party gives null.
     */
    private PlayerRecord findRecord(int id) {
        // The loop stops on the first match from the end, leaving record on it; otherwise record
        // ends on the first member and the final check rejects it.
        PlayerRecord record = null;
        for (int i = partyMembers.size() - 1; i >= 0 && (record = (PlayerRecord) partyMembers.elementAt(i)).id != id; i--) {
        }
        return record != null && record.id == id ? record : null;
    }
}
