package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The game's tables (scripts, items, actor texts, map events), read once from /bin, the named
 * behaviours, the image cache and the sounds.
 */
public final class ResourceLoader {

    /**
     * Images by name, each loaded once from /name.png.
     */
    public static Hashtable cache = new Hashtable();
    public static MapEvent[] mapEvents;
    private static Hashtable behaviors = new Hashtable();
    private static Hashtable sounds = new Hashtable();
    private static Script[] scripts;
    private static TextItem[] items;
    private static Marker[] actorInfos;

    public static Behavior getBehavior(String name) {
        return (Behavior) behaviors.get(name);
    }

    public static void addBehavior(String name, Behavior behavior) {
        behaviors.put(name, behavior);
    }

    /**
     * /bin/script.bin: a short count, then per script a byte count of commands, each a byte count
     * of tokens and the tokens, so that a token may hold a whole script (commands 62, 64, 86).
     */
    public static void initScripts() {
        GameUtil.beginRead("/bin/script.bin");
        scripts = new Script[GameUtil.readShort()];
        for (int i = 0; i < scripts.length; i++) {
            scripts[i] = new Script();
            for (int j = GameUtil.readByte(); j > 0; j--) {
                String[] command = new String[GameUtil.readByte()];
                for (int k = 0; k < command.length; k++) {
                    command[k] = GameUtil.readString();
                }
                scripts[i].add(command);
            }
        }
        GameUtil.endRead();
    }

    /**
     * /bin/item.bin: a short count, then per item its type, name, description, stock limit and
     * kinds; an item's id is its place in the table.
     */
    public static void initItems() {
        GameUtil.beginRead("/bin/item.bin");
        items = new TextItem[GameUtil.readShort()];
        for (int i = 0; i < items.length; i++) {
            byte type = GameUtil.readByte();
            String name = GameUtil.readString();
            String description = GameUtil.readString();
            short maxCount = GameUtil.readShort();
            items[i] = new TextItem(i, type, name, description, 0, null, GameUtil.readShortArray());
            items[i].maxCount = maxCount;
        }
        GameUtil.endRead();
    }

    /**
     * /bin/actor.bin: a short count, then one text per actor.
     */
    public static void initActorInfos() {
        GameUtil.beginRead("/bin/actor.bin");
        actorInfos = new Marker[GameUtil.readShort()];
        for (int i = 0; i < actorInfos.length; i++) {
            actorInfos[i] = new Marker(i, 0, 0, 0, GameUtil.readString());
        }
        GameUtil.endRead();
    }

    /**
     * /bin/event.bin: a short count, then per event its stage and a byte count of cells, each a
     * short array {actor id, map id, state}.
     */
    public static void initMapEvents() {
        GameUtil.beginRead("/bin/event.bin");
        mapEvents = new MapEvent[GameUtil.readShort()];
        for (int i = 0; i < mapEvents.length; i++) {
            mapEvents[i] = new MapEvent();
            mapEvents[i].active = GameUtil.readByte();
            mapEvents[i].cells = new short[GameUtil.readByte()][];
            for (int j = 0; j < mapEvents[i].cells.length; j++) {
                mapEvents[i].cells[j] = GameUtil.readShortArray();
            }
        }
        GameUtil.endRead();
    }

    public static TextItem getItem(int id) {
        return items[id];
    }

    /**
     * Adds every item whose type is one of types to out, in table order.
     */
    public static void getItems(short[] types, Vector out) {
        for (int i = 0; i < items.length; i++) {
            for (int j = 0; j < types.length; j++) {
                if (items[i].type == types[j]) {
                    out.addElement(items[i]);
                    break;
                }
            }
        }
    }

    /**
     * Changes an item's stock by amount; it does not go below 0.
     */
    public static void addValue(int id, int amount) {
        TextItem item = items[id];
        item.count = Math.max(0, item.count + amount);
    }

    public static Script getScript(int id) {
        return scripts[id];
    }

    public static Marker getActorInfo(int id) {
        return actorInfos[id];
    }

    public static MapEvent getMapEvent(int id) {
        return mapEvents[id];
    }

    /**
     * Loads /name.png into the cache once; null when there is no such image.
     */
    public static Image getCachedImage(String name) {
        Image image = (Image) cache.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/" + name + ".png");
                cache.put(name, image);
            } catch (IOException e) {
                return null;
            }
        }
        return image;
    }

    /**
     * With preload the image is read into the cache now; otherwise nothing is done.
     */
    public static Image loadImage(String name, boolean preload) {
        return preload ? getCachedImage(name) : null;
    }

    public static void unloadImage(String name) {
        if (name != null) {
            cache.remove(name);
        }
    }

    /**
     * Plays /sound/name.mid once, unless the music is muted.
     */
    public static void loadSound(String name) {
        playSound(name, "/sound/" + name + ".mid", "audio/midi");
    }

    /**
     * Plays the short effect /sound/name.wav once, unless the music is muted.
     */
    public static void loadSoundEffect(String name) {
        playSound(name, "/sound/" + name + ".wav", "audio/x-wav");
    }

    private static void playSound(String name, String path, String type) {
        stopSound(name);
        Player player;
        if (!Engine.Midlet.game.audio.muted && (player = Audio.start(path, type, 1)) != null) {
            sounds.put(name, player);
        }
    }

    public static void stopSound(String name) {
        Player player = (Player) sounds.remove(name);
        if (player != null) {
            try {
                player.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * A new scene starts: images the old one cached are let go; what is on screen keeps its own
     * reference.
     */
    public static void onSceneChange() {
        cache.clear();
    }

    public static void writeItemState(DataOutputStream out) throws IOException {
        out.writeShort(items.length);
        for (int i = 0; i < items.length; i++) {
            out.writeShort(items[i].count);
        }
    }

    public static void readItemState(DataInputStream in) throws IOException {
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            items[i].count = in.readShort();
        }
    }

    public static void writeScriptState(DataOutputStream out) throws IOException {
        out.writeShort(scripts.length);
        for (int i = 0; i < scripts.length; i++) {
            out.writeByte(scripts[i].flags);
        }
    }

    public static void readScriptState(DataInputStream in) throws IOException {
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            scripts[i].flags = in.readByte();
        }
    }

    /**
     * Each event's stage, then the state of each of its cells.
     */
    public static void writeEventState(DataOutputStream out) throws IOException {
        out.writeShort(mapEvents.length);
        for (int i = 0; i < mapEvents.length; i++) {
            out.writeByte(mapEvents[i].active);
            for (int j = 0; j < mapEvents[i].cells.length; j++) {
                out.writeShort(mapEvents[i].cells[j][2]);
            }
        }
    }

    public static void readEventState(DataInputStream in) throws IOException {
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            mapEvents[i].active = in.readByte();
            for (int j = 0; j < mapEvents[i].cells.length; j++) {
                mapEvents[i].cells[j][2] = in.readShort();
            }
        }
    }
}
