package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameMap extends Component
{
  public Vector markers = new Vector();
  public Vector sprites = new Vector();
  private Vector visibleSprites = new Vector();
  public Vector triggers = new Vector();
  public Vector selectedSprites = new Vector();
  public int mapId = -1;
  public short anchorX;
  public short anchorY;
  public byte saveAllowed;
  public short maxStep;
  public int tintColor = -1;
  public TileMap viewport;
  public short[][] tileGrid;
  public Actor player;
  private ImageBank minimap;
  public Game game;
  public boolean visible;
  public boolean playerControl;
  
  public boolean following;
  public Actor target;
  
  public Vector effects = new Vector();
  
  public GameMap()
  {
    this.viewport = new TileMap();
  }
  
  public final void setPlayerSprite(String paramString)
  {
    // Each call makes a new player actor in place of the earlier one, which leaves sprites.
    this.sprites.removeElement(this.player);
    this.player = new Actor(0, 0, (byte)0, (byte)2, paramString, ResourceLoader.getBehavior("manual"), null, (byte)2, null);
    this.sprites.addElement(this.player);
  }
  
  public final void activate()
  {
    this.visible = true;
  }
  
  public final void deactivate()
  {
    this.visible = false;
  }
  
  public final void paint(Graphics paramGraphics)
  {
    paramGraphics.setClip(0, 0, 240, 320);
    // A hidden map paints only black, with no sprites or minimap.
    if (!this.visible)
    {
      paramGraphics.setColor(0);
      paramGraphics.fillRect(0, 0, 240, 320);
      return;
    }
    if (this.tintColor == -1)
    {
      TileMap localTileMap = this.viewport;
      Graphics localGraphics = paramGraphics;
      TileMap localObject = (TileMap)localTileMap;
      // Offsets are in pixels and tiles are 24 wide, so the screen starts partway into a tile.
      // Example: offsetX 50 gives originX -2.
      int originX = ((TileMap)localObject).lockX ? 0 : -(((TileMap)localObject).offsetX % 24);
      int originY = ((TileMap)localObject).lockY ? 0 : -(((TileMap)localObject).offsetY % 24);
      
      localGraphics.setClip(0, 0, 240, 320);
      // The ring image is drawn in pieces, each clipped, so the part before shiftX/shiftY shows to
      // the right of and below the part after it.
      localGraphics.clipRect(originX, originY, ((TileMap)localObject).mapWidth - ((TileMap)localObject).shiftX, ((TileMap)localObject).mapHeight - ((TileMap)localObject).shiftY);
      localGraphics.drawImage(((TileMap)localObject).target, originX - ((TileMap)localObject).shiftX, originY - ((TileMap)localObject).shiftY, 20);
      if (((TileMap)localObject).shiftX > 0)
      {
        localGraphics.setClip(0, 0, 240, 320);
        localGraphics.clipRect(originX + ((TileMap)localObject).mapWidth - ((TileMap)localObject).shiftX, originY, ((TileMap)localObject).shiftX, ((TileMap)localObject).mapHeight - ((TileMap)localObject).shiftY);
        localGraphics.drawImage(((TileMap)localObject).target, originX + ((TileMap)localObject).mapWidth - ((TileMap)localObject).shiftX, originY - ((TileMap)localObject).shiftY, 20);
      }
      localGraphics.setClip(0, 0, 240, 320);
      localGraphics.clipRect(originX, originY + ((TileMap)localObject).mapHeight - ((TileMap)localObject).shiftY, ((TileMap)localObject).mapWidth - ((TileMap)localObject).shiftX, ((TileMap)localObject).shiftY);
      localGraphics.drawImage(((TileMap)localObject).target, originX - ((TileMap)localObject).shiftX, originY + ((TileMap)localObject).mapHeight - ((TileMap)localObject).shiftY, 20);
      if (((TileMap)localObject).shiftY > 0)
      {
        localGraphics.setClip(0, 0, 240, 320);
        localGraphics.clipRect(originX + ((TileMap)localObject).mapWidth - ((TileMap)localObject).shiftX, originY + ((TileMap)localObject).mapHeight - ((TileMap)localObject).shiftY, ((TileMap)localObject).shiftX, ((TileMap)localObject).shiftY);
        localGraphics.drawImage(((TileMap)localObject).target, originX + ((TileMap)localObject).mapWidth - ((TileMap)localObject).shiftX, originY + ((TileMap)localObject).mapHeight - ((TileMap)localObject).shiftY, 20);
      }
      localGraphics.setClip(0, 0, 240, 320);
    }
    else
    {
      paramGraphics.setColor(this.tintColor);
      paramGraphics.fillRect(0, 0, 240, 320);
    }
    int j = this.visibleSprites.size();
    Object localObject;
    for (int i = 0; i < j; i++)
    {
      localObject = (Actor)this.visibleSprites.elementAt(i);
      ((Actor)localObject).paint(paramGraphics, this.viewport.offsetX, this.viewport.offsetY);
    }
    this.game.scriptEngine.paintEffects(paramGraphics, this.effects);
    if (this.minimap != null)
    {
      paramGraphics.setColor(0);
      paramGraphics.setClip(0, 0, 240, 320);
      // GameUtil.positions is a shared array that readRect overwrites, so read it before any other
      // call that fills it.
      short[] bounds = GameUtil.positions;
      GameUtil.readRect(this.minimap, 0, 0, bounds, false);
      bounds[0] += this.minimap.offsetX;
      bounds[1] += this.minimap.offsetY;
      // black out everything around the minimap area
      if (bounds[1] > 0) {
        paramGraphics.fillRect(0, 0, 240, bounds[1]);
      }
      if (bounds[1] + bounds[3] < 320) {
        paramGraphics.fillRect(0, bounds[1] + bounds[3], 240, 320 - (bounds[1] + bounds[3]));
      }
      if (bounds[0] > 0) {
        paramGraphics.fillRect(0, 0, bounds[0], 320);
      }
      if (bounds[0] + bounds[2] < 240) {
        paramGraphics.fillRect(bounds[0] + bounds[2], 0, 240 - (bounds[0] + bounds[2]), 320);
      }
      this.minimap.paint(paramGraphics);
    }
  }
  
  final void applyEvents()
  {
    // Each rule row is read as {sprite id, map id, state}. Events of type 0 and 3 are skipped, as
    // are rules for other maps and sprites that are not found.
    MapEvent[] array = ResourceLoader.mapEvents;int i = array.length;for (int j = 0; j < i; j++)
    {
      MapEvent localMapEvent = array[j];
      if (localMapEvent.cells != null) {
        for (int k = 0; k < localMapEvent.cells.length; k++) {
          if (localMapEvent.active != 0) {
            if (localMapEvent.active != 3)
            {
              if (localMapEvent.cells[k][1] == this.mapId)
              {
                Actor localActor = findSpriteById(localMapEvent.cells[k][0]);
                if (localActor != null) {
                  localActor.setState((byte)localMapEvent.cells[k][2]);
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
    Object localObject;
    for (i = this.sprites.size() - 1; i >= 0; i--)
    {
      localObject = (Actor)this.sprites.elementAt(i);
      ((Actor)localObject).update();
    }
    this.visibleSprites.removeAllElements();
    // Keeps only sprites whose current frame box overlaps the 240x320 screen. Frame columns 6 and
    // 7 give the horizontal extent and column 4 the top.
    for (i = this.sprites.size() - 1; i >= 0; i--)
    {
      localObject = (Actor)this.sprites.elementAt(i);
      ImageBank localImageBank = ((Actor)localObject).sprite;
      short s1 = localImageBank.currentFrame();
      int j = ((Actor)localObject).posX + localImageBank.frames[s1][6] - this.viewport.offsetX;
      int k = ((Actor)localObject).posY + localImageBank.frames[s1][4] - this.viewport.offsetY;
      if (GameUtil.rectsOverlap(j, k, (short)(localImageBank.frames[s1][7] - localImageBank.frames[s1][6]), localImageBank.height(s1), 0, 0, 240, 320)) {
        this.visibleSprites.addElement(localObject);
      }
    }
    
    // order visible sprites for drawing: non-top sprites first, then by y
    GameMap localGameMap = this;
    int last = localGameMap.visibleSprites.size() - 1;
    int count = localGameMap.visibleSprites.size();
    for (int m = 0; m < last; m++) {
      for (int n = m + 1; n < count; n++)
      {
        Actor localActor1 = (Actor)localGameMap.visibleSprites.elementAt(m);
        Actor localActor2 = (Actor)localGameMap.visibleSprites.elementAt(n);
        int swap = 0;
        if ((localActor1.onTop) && (!localActor2.onTop)) {
          swap = 1;
        } else if ((localActor1.onTop == localActor2.onTop) && ((localActor1.posY > localActor2.posY) || ((localActor1.posY == localActor2.posY) && (localActor1.id == 0)))) {
          swap = 1;
        }
        if (swap != 0)
        {
          localGameMap.visibleSprites.setElementAt(localActor2, m);
          localGameMap.visibleSprites.setElementAt(localActor1, n);
        }
      }
    }
    if (this.following)
    {
      localGameMap = this;
      int dx = 0;
      int dy = 0;
      int done;
      int stepX;
      int stepY;
      
      // Moves the view toward the anchor by at most maxStep per axis, first closing the gap
      // between |dx| and |dy|. Example: dx=12, dy=10, maxStep=8 moves x by 2, then both axes move
      // 8 together on the next call.
      dx = localGameMap.viewport.offsetX - localGameMap.anchorX;
      dy = localGameMap.viewport.offsetY - localGameMap.anchorY;
      if (dx == 0 && dy == 0) {
        done = 1;
      } else {
        if (Math.abs(dx) >= Math.abs(dy))
        {
          stepX = Math.abs(dx) - Math.abs(dy);
          stepX = Math.abs(stepX);
          if ((stepX > 0) && (stepX < localGameMap.maxStep)) {
            localGameMap.viewport.offsetX -= stepX * GameUtil.sign(dx);
          } else if (Math.abs(dx) > localGameMap.maxStep) {
            localGameMap.viewport.offsetX -= localGameMap.maxStep * GameUtil.sign(dx);
          } else {
            localGameMap.viewport.offsetX -= dx;
          }
        }
        // When |dx| equals |dy| both this block and the x block run, so the move is diagonal.
        if (Math.abs(dx) <= Math.abs(dy))
        {
          stepY = Math.abs(dx) - Math.abs(dy);
          stepY = Math.abs(stepY);
          if ((stepY > 0) && (stepY < localGameMap.maxStep)) {
            localGameMap.viewport.offsetY -= stepY * GameUtil.sign(dy);
          } else if (Math.abs(dy) > localGameMap.maxStep) {
            localGameMap.viewport.offsetY -= localGameMap.maxStep * GameUtil.sign(dy);
          } else {
            localGameMap.viewport.offsetY -= dy;
          }
        }
        done = 0;
      }
      // Arrival is only seen on the call after the last step, because dx and dy are measured
      // before moving. It then ends the follow and releases the two script engine counts.
      if (done != 0)
      {
        localGameMap.following = false;
        localGameMap.game.scriptEngine.pendingCount -= 1;
        localGameMap.game.scriptEngine.activeCount -= 1;
      }
    }
    else if (this.target != null)
    {
      this.viewport.setPosition(this.target.posX, this.target.posY);
    }
    // scroll the tile buffer and redraw the newly exposed column and row
    TileMap tiles = this.viewport;
    short col = tiles.lockX ? 0 : (short)(tiles.offsetX / 24);
    short row = tiles.lockY ? 0 : (short)(tiles.offsetY / 24);
    // The tile buffer is a ring: shiftX and shiftY mark where the first visible column and row sit
    // in the image. Only the newly exposed column or row is redrawn.
    if ((col != tiles.firstColumn) || (row != tiles.firstRow))
    {
      if (!tiles.lockX)
      {
        int edge = -1;
        // Scrolling left moves the ring start back one tile, with wraparound, before the new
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
          edge = col + tiles.visibleColumns - 1;
        }
        if (edge != -1)
        {
          // On a locked axis the map is smaller than the screen and is centered. Example:
          // pixelHeight 240 gives (320-240)>>1 = 40.
          int margin = tiles.lockY ? 320 - tiles.pixelHeight >> 1 : 0;
          for (int n = 0; n < tiles.visibleRows; n++)
          {
            tiles.drawTile(n + tiles.firstRow, edge, drawX, drawY + margin);
            drawY += 24;
            drawY %= tiles.mapHeight;
          }
        }
        // Scrolling right reuses the slot of the column that scrolled out, then advances the ring
        // start.
        if (col > tiles.firstColumn)
        {
          tiles.firstColumn = col;
          tiles.shiftX += 24;
          tiles.shiftX %= tiles.mapWidth;
        }
      }
      // Runs after the column pass so it uses the updated shiftX and firstColumn.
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
    ScriptEngine.clearEffects(this.effects);
    if (this.minimap != null)
    {
      if (this.target != null)
      {
        // Places the minimap relative to the target on screen, or at screen center (120,160) when
        // there is no target.
        this.minimap.offsetX = ((short)(this.target.posX + 12 - this.viewport.offsetX));
        this.minimap.offsetY = ((short)(this.target.posY - 12 - this.viewport.offsetY));
      }
      else
      {
        this.minimap.offsetX = 120;
        this.minimap.offsetY = 160;
      }
      this.minimap.recenter();
    }
  }
  
  public final void removeSpriteById(int paramInt)
  {
    // Searching from the end means only the most recently added match is released and removed.
    for (int i = this.sprites.size() - 1; i >= 0; i--)
    {
      Actor localActor = (Actor)this.sprites.elementAt(i);
      if (paramInt == localActor.id)
      {
        localActor.release();
        this.sprites.removeElementAt(i);
        return;
      }
    }
  }
  
  public final Actor findSpriteById(int paramInt)
  {
    for (int i = this.sprites.size() - 1; i >= 0; i--)
    {
      Actor localActor;
      // Id -1 never matches. When ids repeat, the last one added is returned.
      if (((localActor = (Actor)this.sprites.elementAt(i)).id != -1) && (localActor.id == paramInt)) {
        return localActor;
      }
    }
    return null;
  }
  
  public final void removeTriggerById(int paramInt)
  {
    for (int i = this.triggers.size() - 1; i >= 0; i--)
    {
      Trigger localTrigger;
      // Matches on kind, not on an id field. Only the last match is removed.
      if ((localTrigger = (Trigger)this.triggers.elementAt(i)).kind == paramInt)
      {
        this.triggers.removeElementAt(i);
        return;
      }
    }
  }
  
  public final void setActive(boolean paramBoolean)
  {
    // Repeated calls with the same value do nothing.
    if (paramBoolean == true)
    {
      if (this.minimap == null)
      {
        this.minimap = new ImageBank();
        this.minimap.load("18");
      }
    }
    else if (this.minimap != null)
    {
      this.minimap.release();
      this.minimap = null;
    }
  }
  
  public final void refreshSelectedSprites()
  {
    // Rebuilt from scratch in sprites order, keeping only kind 1.
    this.selectedSprites.removeAllElements();
    for (int i = 0; i < this.sprites.size(); i++)
    {
      Actor localActor;
      if ((localActor = (Actor)this.sprites.elementAt(i)).kind == 1) {
        this.selectedSprites.addElement(localActor);
      }
    }
  }
  
}
