/*
 * Holds one map's actors, triggers, markers and effects, and moves a scrolling camera over a
 * wrapping tile buffer. Each frame update() updates every actor, keeps those overlapping the
 * 240x320 screen in draw order, moves the viewport toward an anchor or a target actor, and redraws
 * the tile column and row that scrolling exposes. paint() then draws the tile buffer, the visible
 * actors, the effects and an optional spotlight mask, so it shows the list that the last update()
 * built. The visible flag gates both methods, and a visible map needs game set because both reach
 * game.scriptEngine.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap extends Component
{
  public Vector markers = new Vector();
  public Vector sprites = new Vector();
  /**
   * Rebuilt by each update() from sprites and read by paint(), in draw order.
   */
  private Vector visibleSprites = new Vector();
  public Vector triggers = new Vector();
  public Vector solidActors = new Vector();
  /**
   * Matched against the second entry of each map event cell in applyEvents(); -1 matches no such
   * cell.
   */
  public int mapId = -1;
  /**
   * Camera destination for viewport.offsetX and offsetY while following is set.
   */
  public short anchorX;
  public short anchorY;
  public byte saveAllowed;
  /**
   * Largest distance in pixels the camera moves on one axis in one frame while following.
   */
  public short maxStep;
  /**
   * -1 draws the tile buffer; any other value fills the screen with this color instead of tiles.
   */
  public int tintColor = -1;
  public TileMap viewport;
  public short[][] encounterTable;
  public Actor player;
  private ImageBank spotlight;
  public Game game;
  public boolean visible;
  public boolean playerControl;
  
  /**
   * While true, update() steps the viewport toward the anchor and, once it is there, clears this
   * and lowers the script engine's pendingCount and activeCount by one each.
   */
  public boolean following;
  /**
   * Camera and spotlight follow this actor whenever following is false.
   */
  public Actor target;
  
  public Vector effects = new Vector();
  
  public GameMap()
  {
    this.viewport = new TileMap();
  }
  
  /**
   * The new actor uses the "manual" behavior and is added at the end of sprites, so reverse scans
   * in update() and findSpriteById reach it first.
   */
  public final void setPlayerSprite(String name)
  {
    // Each call makes a new player actor in place of the earlier one, which leaves sprites.
    this.sprites.removeElement(this.player);
    this.player = new Actor(0, 0, (byte)0, (byte)2, name, ResourceLoader.getBehavior("manual"), null, (byte)2, null);
    this.sprites.addElement(this.player);
  }
  
  /**
   * Clearing visible makes update() return at once and paint() draw a black screen.
   */
  public final void activate()
  {
    this.visible = true;
  }
  
  public final void deactivate()
  {
    this.visible = false;
  }
  
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, 240, 320);
    // A hidden map paints only black, with no sprites or spotlight.
    if (!this.visible)
    {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      return;
    }
    if (this.tintColor == -1)
    {
      TileMap tiles = this.viewport;
      // Sub-tile scroll offset: with offsetX 50, 50 % 24 = 2, so the buffer starts 2 pixels left
      // of the screen edge.
      int originX = tiles.lockX ? 0 : -(tiles.offsetX % 24);
      int originY = tiles.lockY ? 0 : -(tiles.offsetY % 24);
      
      g.setClip(0, 0, 240, 320);
      // The buffer wraps at shiftX and shiftY, so it is drawn as up to four clipped pieces; this
      // first piece places buffer pixels from shiftX,shiftY onward at the origin.
      g.clipRect(originX, originY, tiles.mapWidth - tiles.shiftX, tiles.mapHeight - tiles.shiftY);
      g.drawImage(tiles.target, originX - tiles.shiftX, originY - tiles.shiftY, 20);
      if (tiles.shiftX > 0)
      {
        g.setClip(0, 0, 240, 320);
        g.clipRect(originX + tiles.mapWidth - tiles.shiftX, originY, tiles.shiftX, tiles.mapHeight - tiles.shiftY);
        g.drawImage(tiles.target, originX + tiles.mapWidth - tiles.shiftX, originY - tiles.shiftY, 20);
      }
      g.setClip(0, 0, 240, 320);
      // When shiftY is 0 this clip has zero height and nothing is drawn.
      g.clipRect(originX, originY + tiles.mapHeight - tiles.shiftY, tiles.mapWidth - tiles.shiftX, tiles.shiftY);
      g.drawImage(tiles.target, originX - tiles.shiftX, originY + tiles.mapHeight - tiles.shiftY, 20);
      if (tiles.shiftY > 0)
      {
        g.setClip(0, 0, 240, 320);
        g.clipRect(originX + tiles.mapWidth - tiles.shiftX, originY + tiles.mapHeight - tiles.shiftY, tiles.shiftX, tiles.shiftY);
        g.drawImage(tiles.target, originX + tiles.mapWidth - tiles.shiftX, originY + tiles.mapHeight - tiles.shiftY, 20);
      }
      g.setClip(0, 0, 240, 320);
    }
    else
    {
      g.setColor(this.tintColor);
      g.fillRect(0, 0, 240, 320);
    }
    // Sprites are drawn in the order update() left them, so onTop actors and lower ones end up
    // drawn over the rest.
    int j = this.visibleSprites.size();
    for (int i = 0; i < j; i++)
    {
      Actor actor = (Actor)this.visibleSprites.elementAt(i);
      actor.paint(g, this.viewport.offsetX, this.viewport.offsetY);
    }
    this.game.scriptEngine.paintEffects(g, this.effects);
    if (this.spotlight != null)
    {
      g.setColor(0);
      g.setClip(0, 0, 240, 320);
      // GameUtil.positions is a shared array that readRect overwrites, so read it before any other
      // call that fills it.
      short[] bounds = GameUtil.positions;
      GameUtil.readRect(this.spotlight, 0, 0, bounds, false);
      bounds[0] += this.spotlight.offsetX;
      bounds[1] += this.spotlight.offsetY;
      // black out everything around the spotlight area
      if (bounds[1] > 0) {
        g.fillRect(0, 0, 240, bounds[1]);
      }
      if (bounds[1] + bounds[3] < 320) {
        g.fillRect(0, bounds[1] + bounds[3], 240, 320 - (bounds[1] + bounds[3]));
      }
      if (bounds[0] > 0) {
        g.fillRect(0, 0, bounds[0], 320);
      }
      if (bounds[0] + bounds[2] < 240) {
        g.fillRect(bounds[0] + bounds[2], 0, 240 - (bounds[0] + bounds[2]), 320);
      }
      this.spotlight.paint(g);
    }
  }
  
  /**
   * Each cell is read as {sprite id, map id, state}; for events whose active value is neither 0
   * nor 3, cells on this map set that sprite's state, and cells naming a missing sprite are
   * skipped.
   */
  final void applyEvents()
  {
    MapEvent[] events = ResourceLoader.mapEvents;
    for (int j = 0; j < events.length; j++)
    {
      MapEvent event = events[j];
      if (event.cells != null) {
        for (int k = 0; k < event.cells.length; k++) {
          if (event.active != 0) {
            if (event.active != 3)
            {
              if (event.cells[k][1] == this.mapId)
              {
                Actor actor = findSpriteById(event.cells[k][0]);
                if (actor != null) {
                  actor.setState((byte)event.cells[k][2]);
                }
              }
            }
          }
        }
      }
    }
  }
  
  public final void update()
  {
    if (!this.visible) {
      return;
    }
    int i;
    for (i = this.sprites.size() - 1; i >= 0; i--)
    {
      ((Actor)this.sprites.elementAt(i)).update();
    }
    this.visibleSprites.removeAllElements();
    for (i = this.sprites.size() - 1; i >= 0; i--)
    {
      Actor actor = (Actor)this.sprites.elementAt(i);
      ImageBank bank = actor.sprite;
      short frame = bank.currentFrame();
      // Columns 6 and 7 of the frame row give the left and right edges of the frame, and column 4
      // its top offset, in screen space after subtracting the viewport.
      int x = actor.posX + bank.frames[frame][6] - this.viewport.offsetX;
      int y = actor.posY + bank.frames[frame][4] - this.viewport.offsetY;
      if (GameUtil.rectsOverlap(x, y, (short)(bank.frames[frame][7] - bank.frames[frame][6]), bank.height(frame), 0, 0, 240, 320)) {
        this.visibleSprites.addElement(actor);
      }
    }
    
    // order visible sprites for drawing: non-top sprites first, then by y
    int last = this.visibleSprites.size() - 1;
    int count = this.visibleSprites.size();
    // Exchange sort over all pairs: onTop actors move after the others, the rest sort by ascending
    // posY, and at equal posY an actor with id 0 moves later so it draws over the other.
    for (int m = 0; m < last; m++) {
      for (int n = m + 1; n < count; n++)
      {
        Actor first = (Actor)this.visibleSprites.elementAt(m);
        Actor second = (Actor)this.visibleSprites.elementAt(n);
        int swap = 0;
        if ((first.onTop) && (!second.onTop)) {
          swap = 1;
        } else if ((first.onTop == second.onTop) && ((first.posY > second.posY) || ((first.posY == second.posY) && (first.id == 0)))) {
          swap = 1;
        }
        if (swap != 0)
        {
          this.visibleSprites.setElementAt(second, m);
          this.visibleSprites.setElementAt(first, n);
        }
      }
    }
    if (this.following)
    {
      int dx = 0;
      int dy = 0;
      int done;
      int stepX;
      int stepY;
      
      // The camera shrinks the larger axis gap until both gaps match, then moves both axes
      // together; with dx 30, dy 10 and maxStep 8 it moves X by 8, 8 and 4 to reach dx 10, then
      // both axes by 8 and then 2.
      dx = this.viewport.offsetX - this.anchorX;
      dy = this.viewport.offsetY - this.anchorY;
      // Arrival is seen only on the frame after the viewport reaches the anchor, since this test
      // runs before the move.
      if (dx == 0 && dy == 0) {
        done = 1;
      } else {
        if (Math.abs(dx) >= Math.abs(dy))
        {
          // The gap between the axis distances, used as the step when it is under maxStep.
          stepX = Math.abs(dx) - Math.abs(dy);
          stepX = Math.abs(stepX);
          if ((stepX > 0) && (stepX < this.maxStep)) {
            this.viewport.offsetX -= stepX * GameUtil.sign(dx);
          } else if (Math.abs(dx) > this.maxStep) {
            this.viewport.offsetX -= this.maxStep * GameUtil.sign(dx);
          } else {
            this.viewport.offsetX -= dx;
          }
        }
        if (Math.abs(dx) <= Math.abs(dy))
        {
          stepY = Math.abs(dx) - Math.abs(dy);
          stepY = Math.abs(stepY);
          if ((stepY > 0) && (stepY < this.maxStep)) {
            this.viewport.offsetY -= stepY * GameUtil.sign(dy);
          } else if (Math.abs(dy) > this.maxStep) {
            this.viewport.offsetY -= this.maxStep * GameUtil.sign(dy);
          } else {
            this.viewport.offsetY -= dy;
          }
        }
        done = 0;
      }
      if (done != 0)
      {
        this.following = false;
        this.game.scriptEngine.pendingCount -= 1;
        this.game.scriptEngine.activeCount -= 1;
      }
    }
    else if (this.target != null)
    {
      this.viewport.setPosition(this.target.posX, this.target.posY);
    }
    // scroll the tile buffer and redraw the newly exposed column and row
    TileMap tiles = this.viewport;
    // Scrolled column and row in 24-pixel tiles; a locked axis stays at 0.
    short col = tiles.lockX ? 0 : (short)(tiles.offsetX / 24);
    short row = tiles.lockY ? 0 : (short)(tiles.offsetY / 24);
    if ((col != tiles.firstColumn) || (row != tiles.firstRow))
    {
      // The horizontal pass runs before the vertical one, so the row redraw below uses the updated
      // firstColumn and shiftX.
      if (!tiles.lockX)
      {
        int edge = -1;
        // Scrolling left moves shiftX back one tile slot, wrapping by mapWidth, and the new
        // leftmost column is drawn into that slot.
        if (col < tiles.firstColumn)
        {
          tiles.shiftX -= 24;
          if (tiles.shiftX < 0) {
            tiles.shiftX = ((short)(tiles.mapWidth + tiles.shiftX));
          }
        }
        short drawX = tiles.shiftX;
        int drawY = tiles.shiftY;
        if (col < tiles.firstColumn)
        {
          tiles.firstColumn = col;
          edge = col;
        }
        else if (col > tiles.firstColumn)
        {
          // Scrolling right draws the new rightmost column into the slot at the current shiftX,
          // which held the column that left the view, then shiftX advances.
          edge = col + tiles.visibleColumns - 1;
        }
        if (edge != -1)
        {
          // When Y is locked the map is centered vertically; this parses as (320 - pixelHeight) >>
          // 1.
          int margin = tiles.lockY ? 320 - tiles.pixelHeight >> 1 : 0;
          for (int n = 0; n < tiles.visibleRows; n++)
          {
            tiles.drawTile(n + tiles.firstRow, edge, drawX, drawY + margin);
            drawY += 24;
            // Keeps the draw position inside the wrapping buffer height.
            drawY %= tiles.mapHeight;
          }
        }
        if (col > tiles.firstColumn)
        {
          tiles.firstColumn = col;
          tiles.shiftX += 24;
          tiles.shiftX %= tiles.mapWidth;
        }
      }
      if (!tiles.lockY)
      {
        int edge = -1;
        if (row < tiles.firstRow)
        {
          tiles.shiftY -= 24;
          if (tiles.shiftY < 0) {
            tiles.shiftY = ((short)(tiles.mapHeight + tiles.shiftY));
          }
        }
        int drawX = tiles.shiftX;
        short drawY = tiles.shiftY;
        if (row < tiles.firstRow)
        {
          tiles.firstRow = row;
          edge = row;
        }
        else if (row > tiles.firstRow)
        {
          edge = row + tiles.visibleRows - 1;
        }
        if (edge != -1)
        {
          // When X is locked the map is centered horizontally by (240 - pixelWidth) >> 1.
          int margin = tiles.lockX ? 240 - tiles.pixelWidth >> 1 : 0;
          for (int n = 0; n < tiles.visibleColumns; n++)
          {
            tiles.drawTile(edge, tiles.firstColumn + n, drawX + margin, drawY);
            drawX += 24;
            drawX %= tiles.mapWidth;
          }
        }
        if (row > tiles.firstRow)
        {
          tiles.firstRow = row;
          tiles.shiftY += 24;
          tiles.shiftY %= tiles.mapHeight;
        }
      }
    }
    ScriptEngine.updateEffects(this.effects);
    if (this.spotlight != null)
    {
      if (this.target != null)
      {
        // Places the spotlight relative to the target on screen, or at screen center (120,160) when
        // there is no target.
        this.spotlight.offsetX = ((short)(this.target.posX + 12 - this.viewport.offsetX));
        this.spotlight.offsetY = ((short)(this.target.posY - 12 - this.viewport.offsetY));
      }
      else
      {
        this.spotlight.offsetX = 120;
        this.spotlight.offsetY = 160;
      }
      // Must follow the offset update so the spotlight position matches this frame's camera.
      this.spotlight.recenter();
    }
  }
  
  /**
   * Removes and releases only the last added actor with this id; nothing happens if none matches.
   */
  public final void removeSpriteById(int id)
  {
    for (int i = this.sprites.size() - 1; i >= 0; i--)
    {
      Actor actor = (Actor)this.sprites.elementAt(i);
      if (id == actor.id)
      {
        actor.release();
        this.sprites.removeElementAt(i);
        return;
      }
    }
  }
  
  /**
   * Actors with id -1 are skipped, so a lookup for -1 returns null; the last added match wins.
   */
  public final Actor findSpriteById(int id)
  {
    for (int i = this.sprites.size() - 1; i >= 0; i--)
    {
      Actor actor;
      if (((actor = (Actor)this.sprites.elementAt(i)).id != -1) && (actor.id == id)) {
        return actor;
      }
    }
    return null;
  }
  
  /**
   * Removes only the last added trigger of this kind.
   */
  public final void removeTriggerById(int kind)
  {
    for (int i = this.triggers.size() - 1; i >= 0; i--)
    {
      if (((Trigger)this.triggers.elementAt(i)).kind == kind)
      {
        this.triggers.removeElementAt(i);
        return;
      }
    }
  }
  
  /**
   * Turning it on again keeps the loaded bank; turning it off releases it so paint() stops
   * masking.
   */
  public final void setSpotlight(boolean on)
  {
    if (on)
    {
      if (this.spotlight == null)
      {
        this.spotlight = new ImageBank();
        this.spotlight.load("18");
      }
    }
    else if (this.spotlight != null)
    {
      this.spotlight.release();
      this.spotlight = null;
    }
  }
  
  /**
   * Rebuilt from scratch from the actors whose kind is 1, so it must be called again after sprites
   * change.
   */
  public final void refreshSolidActors()
  {
    this.solidActors.removeAllElements();
    for (int i = 0; i < this.sprites.size(); i++)
    {
      Actor actor;
      if ((actor = (Actor)this.sprites.elementAt(i)).kind == 1) {
        this.solidActors.addElement(actor);
      }
    }
  }
  
}
