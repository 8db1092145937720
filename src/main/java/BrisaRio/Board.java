/*
 * Runs one puzzle board: a chain of coloured pieces slides in from outside the grid, the player
 * steers its head right or down and rotates its colours, and a placed piece that joins a
 * same-colour group of three or more clears that group. The caller alternates tick, which advances
 * a numbered state and sets delay, with paint, which draws only what changed unless
 * MainCanvas.redrawCount asks for everything; paint also counts down timer and advances some
 * states itself. Key handlers only set flags that the next tick reads. Pieces live in the parallel
 * xs/ys/dirs/colors arrays with index 0 as the head, and countMatches leaves flood-fill marks in
 * visited for clearMatches to erase. save and load share one fixed byte layout.
 */
package BrisaRio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 游戏棋盘：方块逻辑与绘制
public class Board
{
  /**
   * Several places use the literal 10 as the last column and base - 10 as the cell up and to the
   * right, so they only agree with this value of 11.
   */
  public static final int columns = 11;
  /**
   * Static and overwritten by the constructor with 8 or 9 from the packed code, so every Board and
   * every static user sees the latest layout.
   */
  public static int rows = 9; 
  /**
   * tick sets delay to baseDelay - delayStep * speed; with speed 2 that is 150 - 50 = 100 ms.
   */
  private static int baseDelay = 150;
  private static final int delayStep = 25;
  /**
   * spawnPieces sets count to this and fills slots 0 to 5; slot count is a tail that trails the
   * last drawn piece.
   */
  private static final int pieceLimit = 5;
  /**
   * Ten slots per array. Slot 0 is the head; during the exit animation xs[7] counts steps, slots 8
   * and 9 are the two moving sprites and slots 0 and 1 hold their last aligned cells.
   */
  int[] xs = new int[pieceLimit + 5];
  int[] ys = new int[pieceLimit + 5];
  /**
   * Negative moves left, 0 moves down, positive moves right, one pixel per tick at normal speed.
   */
  int[] dirs = new int[pieceLimit + 5];
  int[] colors = new int[pieceLimit + 5];
  /**
   * Colours for the next chain, filled by rollColors and shown by drawStrip while the current
   * chain enters.
   */
  int[] nextColors = new int[pieceLimit + 5];
  /**
   * Head direction for each cell step, in order. It is sized from rows as it stands when the
   * object is created, before the constructor changes rows, and save and load use its whole
   * length.
   */
  int[] history = new int[columns + rows + columns];
  /**
   * Cell index is y * columns + x. pickCellSize only yields 8 or 9 rows, so at most 99 of the 128 slots
   * are used, and the stack in queue never grows past that.
   */
  int[] cells = new int[128];
  /**
   * 1 marks a cell reached by the latest countMatches; clearMatches empties exactly those cells.
   */
  int[] visited = new int[128];
  /**
   * Used as a stack, not a queue, by countMatches.
   */
  int[] queue = new int[128];
  Random rng = new Random();

  int level;
  /**
   * Number of held ticks before fast movement starts, and the grace length (speed * 2 ticks)
   * before placement.
   */
  int speed = 2;

  /**
   * tick and paint switch on state: 0 spawn, 1 moving, 2 grace before placement, 3 placement, 4
   * and 5 head match, 10 to 13 rest of the chain, 18 and 19 repaint after placement, 40 and 41
   * reaching the exit, 50 exit animation; 100 and 200 are set here and matched by no case.
   */
  int state, rotation, matchCount, gridX, gridY, historyLen;
  /**
   * newDir is the requested direction and dirNow the one applied this tick; moveTicks counts ticks
   * while RIGHT or DOWN is held; turnFlag is a pending colour rotation.
   */
  int count, dirNow, turnFlag, moveTicks, rightPressed, downPressed, newDir;
  /**
   * When skipMove is set, the next state-1 tick checks the head cell again without moving pieces,
   * shifting dirs or adding to history.
   */
  boolean active, skipMove;
  public int margin, gap;
  
  private SpriteSheet tileSprites = new SpriteSheet();
  private SpriteSheet frameSprites = new SpriteSheet();
  private SpriteSheet font = new SpriteSheet();
  
  /**
   * 1 to 4 from the low bits of the packed code: 1 is the eight-row layout, and 2 to 4 differ in
   * how much preview space sits above the board.
   */
  public int mode; 
  /**
   * Side of a grid cell in pixels; piece coordinates are board-relative pixels.
   */
  public static int cell;
  public static int originX, originY;
  public static int boardW, boardH;
  /**
   * Where modes 2 and 4 put the boxed time; set by the constructor only in those modes.
   */
  private static int infoX, infoAnchor;

  private int matchIdx;
  /**
   * Counted down by tick in state 2 and by paint in states 4, 12 and 40.
   */
  private int timer;
  public long delay;

  /**
   * Layout for drawIcons: width in cells, row count, then width * rows frame ids row by row, so 2
   * + 3 * 6 = 20 entries here.
   */
  private static final int[] iconsA = new int[] {
    3, 6, 1, 0, 10, 1, 0, 2, 1, 0, 2, 1, 0, 2, 1, 0, 2, 6, 7, 8
  };
  private static final int[] iconsB = new int[] {
    6, 3, 1, 0, 9, 4, 4, 5, 1, 0, 0, 0, 0, 2, 6, 7, 7, 7, 7, 8
  };
  private static final int[] iconsC = new int[] {
    6, 3, 3, 4, 4, 4, 4, 5, 1, 0, 0, 0, 0, 2, 6, 7, 7, 7, 7, 8
  };

  /**
   * drawTimer redraws only when this differs from the current second, unless a full redraw or idle
   * forces it.
   */
  private int lastSeconds;
  private String timeText;

  public Board()
  {
    int r = 0, best = 0;
    // Each image that loads lends only its height to pickCellSize. Comparing packed codes as ints
    // prefers 9 rows over 8, then the larger cell, then the higher mode. Example: height 10 gives
    // 160 + 36868 = 37028, which unpacks to rows 9, cell 10, mode 4. If no image loads or fits,
    // best stays 0.
    for(int h = 9; h <= 19; h += 2) //依次加载各尺寸方格图，选出最适合的
    {
      Image img;
      if((img = MainCanvas.loadImageOptional("b" + h, false)) == null) continue;
      
      r = pickCellSize(img.getHeight());
      // The probe image is dropped before the next one loads, and gc runs before the chosen sheets
      // are loaded.
      img = null;
      
      if(r > best) best = r;
    }

    System.gc();
    
    mode = best & 15; //游戏模式
    rows = (best >> 12) & 15; //行数
    cell = (best >> 4) & 255; //图像方格边长
    
    // The chosen sheets are named from cell + 1, and the second argument is handed to SpriteSheet
    // as given.
    tileSprites.loadImage("b" + (cell + 1), 15); //加载方块图像
    frameSprites.loadImage("f" + (cell + 1), 12); //加载方框
    font.loadImage("n" + (cell + 1), 13); //加载字体

    // boardW - 1 equals cell * columns, which drawFrame uses as the right and bottom frame
    // positions.
    boardW = cell * columns + 1;
    boardH = cell * (rows) + 1;
    
    int gain;
    
    if(rows > 8) //空槽缝隙
    {
      margin = gap = (cell + 1) / 3;
      originX = (MainCanvas.screenWidth - boardW) / 2;

      // Starts gap pixels above the bottom edge; the block below may raise it.
      originY = MainCanvas.screenHeight - (boardH + gap);
      
      // gain begins as the height the layout needs: the board with a gap above and below, plus
      // five preview cells in mode 4 or two in mode 3.
      gain = boardH + 2 * gap;
      switch(mode)
      {
        case 4: //A情况
          gain += 5 * cell;

          // In mode 4 the time box is left-anchored near the board's left side only when
          // MainCanvas.boardY exceeds five cells; otherwise control falls into case 2 and it is
          // right-anchored at the board's right edge.
          if(MainCanvas.boardY > 5 * cell)
          {
            infoX = originX + 2 * cell - cell / 4;
            infoAnchor = Graphics.TOP | Graphics.LEFT;
            break;
          }
        case 2: //特殊情况
          infoX = originX + boardW;
          infoAnchor = Graphics.TOP | Graphics.RIGHT;
          break;
        case 3:  
          gain += 2 * cell;
          break;               
        default:
          break; 
      }

      // gain becomes the spare height. The board rises by up to extraSpace, then by half of what
      // remains. Example: screen 320, cell 20 (gap 7, boardH 181), mode 4 needs 181 + 14 + 100 =
      // 295, leaving 25; with extraSpace 10 originY moves up 10 + 7 = 17.
      gain = MainCanvas.screenHeight - gain;
      if(gain > 0)
      {
        if(gain > MainCanvas.extraSpace)
          originY -= MainCanvas.extraSpace + (gain - MainCanvas.extraSpace) / 2;
        else
          originY -= gain;
      }
    }
    else
    {
      // Eight-row layout: no gaps, board flush right and centred vertically, leaving the left
      // strip for the vertical time of mode 1.
      gap = 0;
      margin = 0;
      originX = MainCanvas.screenWidth - boardW;
      originY = (MainCanvas.screenHeight - boardH) / 2;
    }

    // From here both sheets take board-relative coordinates.
    tileSprites.setOffset(originX, originY);
    frameSprites.setOffset(originX, originY);
  }

  public int toTenths(long millis) 
  {
    // Truncates: 1999 ms gives 19.
    return (int)(millis / 100L);
  }

  /**
   * Draws the cell containing a board-relative point. Mask 0 draws only the empty background; any
   * other mask also draws the piece stored in cells.
   */
  private void drawCell(Graphics g, int x, int y, int mask) 
  {
    if(mode >= 3 && y < -cell || x < -cell)
      return;
    
    // Java's % keeps the sign, so x = -5 with cell 10 snaps to 0 and repaints column 0, while x =
    // -10 stays -10 and is dropped by the next test.
    x -= x % cell;
    y -= y % cell;

    if(y < 0 || x < 0)
      return;
    
    // A point exactly one cell past the last row or column repaints frame sprite 4 or 2 there;
    // anything farther draws nothing.
    if(y >= rows * cell) 
    {
      if(y == rows * cell)    
        frameSprites.drawClipped(g, x, y, 4);
      
      return;
    }
    
    if(x >= columns * cell) 
    {
      if(x == columns * cell)
        frameSprites.drawClipped(g, x, y, 2);
      
      return;
    }
    
    frameSprites.drawClipped(g, x, y, 0);   
    
    if(mask != 0) // 画出格子中的方块
    {
      int sprite = (y / cell) * columns + x / cell;
      if(cells[sprite] > 0)
        tileSprites.drawClipped(g, x, y, cells[sprite]);
    }
  }

  private void drawPieces(Graphics g) // 重绘方块所在格子的背景
  {
    // Includes the tail slot at index count, so the cell the chain just left is repainted as
    // background too.
    if(count <= 0) return;
    
    for(int idx = count; idx >= 0; idx--)
      drawCell(g, xs[idx], ys[idx], 0);
  }

  void clearVisited() // 重置访问标记
  {
    for(int i = 0; i < visited.length; i++)
      visited[i] = 0;
  }

  public void reset()
  {
    delay = 500L;                                            
    rollColors();
    rotation = 0;
    moveTicks = 0;
    skipMove = true;
    active = true;
    // State 1 resumes a chain already in the arrays, as after load; otherwise 0 makes the next
    // tick spawn one. skipMove keeps that first tick from moving.
    state = (count > 0 && colors[0] > 0) ? 1 : 0;
  }

  void clearMatches() // 清除匹配方块
  {
    // Only the columns × rows area is scanned. It relies on visited from the latest countMatches,
    // so a clearVisited in between would make it clear nothing.
    for(int x = 0; x < columns; x++)
      for(int y = 0; y < rows; y++)
      {
        int id = y * columns + x;
        if(visited[id] == 1)
        {
          cells[id] = visited[id] = 0;
        }
      }
  }

  private void drawFrame(Graphics g, int ring)   // 四角与四边画框
  {
    // Ring 10 draws the whole frame: the four corners plus all eleven steps. Rings 0 to 9 draw
    // that one step's four edge pieces, with the corners only for ring 0.
    if(ring > 10) return;
    
    int end = ring;
    
    if(ring == 10) ring = 0;
    
    int xMax = boardW - 1;
    int yMax = boardH - 1;

    if(ring == 0) 
    {
      frameSprites.drawClipped(g, -cell, -cell, 6);
      frameSprites.drawClipped(g, xMax, -cell, 8);
      frameSprites.drawClipped(g, -cell, yMax, 3);
      frameSprites.drawClipped(g, xMax, yMax, 5);
    }
    
    for(int i = ring; i <= end; i++) 
    {
      int px = i * cell;
      // Integer division spreads the eleven steps over the rows: with 9 rows, i * 8 / 10 gives
      // rows 0, 0, 1, 2, 3, 4, 4, 5, 6, 7, 8. The top runs left to right, the bottom right to
      // left, the right side downward and the left side upward.
      int py = i * (rows - 1) / 10 * cell;
      frameSprites.drawClipped(g, px, -cell, 7);
      frameSprites.drawClipped(g, xMax - px - cell, yMax, 4);
      frameSprites.drawClipped(g, xMax, py, 2);
      frameSprites.drawClipped(g, -cell, yMax - py - cell, 1);
    }
  }

  public void drawTimer(Graphics g) // 显示时间
  {
    int sec = (int)(MainCanvas.playTime / 1000L);
    // Clamped so the time never passes 59:59.
    if(sec < 0) sec = 0;
    else if(sec >= 3600) sec = 3599;

    if(sec != lastSeconds || MainCanvas.redrawCount != 0 || MainCanvas.idle) 
    {
      // Example: 125 s gives "2:05", or "205" in mode 1, where drawText stacks the characters
      // vertically.
      timeText = (sec / 60) + ((this.mode != 1) ? ":" : "") + (sec % 60 / 10) + "" + (sec % 10);
      lastSeconds = sec;
      
      switch(this.mode) 
      {
        case 1: 
          drawText(g, timeText, originX - cell / 2, originY + cell * 2, Graphics.HCENTER | Graphics.TOP);
          break;
        case 2:
        case 4: 
          // Padded with a ';' glyph on each side; the background box is painted only on full
          // redraws.
          drawBoxedText(g, ";" + timeText + ";", infoX, originY - cell - cell / 2 - cell / 3, infoAnchor, (MainCanvas.redrawCount != 0));
          break;  
        case 3: 
          if(MainCanvas.redrawCount != 0) 
            drawIcons(g, boardW - 4 * cell, 0, iconsC);
  
          drawBoxedText(g, timeText, originX + boardW - 2 * cell, originY - 2 * cell, Graphics.HCENTER | Graphics.TOP, false);     
          break;
      }
    }
  }

  public void drawSprite(Graphics g, int x, int y, int id) {
    // Takes screen coordinates and subtracts the board origin, which the constructor gave this
    // sheet as its offset.
    tileSprites.drawClipped(g, x - originX, y - originY, id);
  }

  private void drawIcons(Graphics g, int x, int y, int[] layout) 
  {
    // The local rows shadows the board's field. Rows are drawn upward, the first one cell above y,
    // and columns start one cell left of x; iconsA thus covers three columns by six rows above the
    // board's top-left corner.
    int idx = 2, width = layout[0] * cell, rows = layout[1], tx = x - cell;
    
    while(rows-- > 0) 
    {
      y -= cell;
      for(int w = 0; w < width; w += cell)
        frameSprites.drawClipped(g, tx + w, y, layout[idx++]);
    }
  }

  private void drawMenuIcons(Graphics g) 
  {
    switch(this.mode) {
      case 1: 
        frameSprites.drawClipped(g, -cell, 0, 0);
        break;
      case 2:
      case 4: 
        drawIcons(g, 0, 0, iconsA);
        break;
      
      case 3: 
        drawIcons(g, 0, 0, iconsB);       
        break;
    }
  }

  private void drawStrip(Graphics g, int h) 
  {
    switch(this.mode) 
    {
      // Mode 3: nextColors[0] slides in from the left in the row above the board, and
      // nextColors[1] to [4] slide down into the row above that. Clip rectangles are in screen
      // coordinates, so originX and originY are added there but not to the draw positions.
      case 3: 
        int shift = h - cell;
        g.setClip(originX, originY - cell, h, cell);
        tileSprites.draw(g, shift, -cell, nextColors[0]);
       
        for(int i = 0; i < 4; i++) 
        {
          g.setClip(originX + i * cell, originY - (2 * cell), cell, h);
          tileSprites.draw(g, i * cell, shift - 2 * cell, nextColors[i + 1]);
        }
        break;
      // Mode 4: five colours slide in from the left in the column above board column 0, with
      // nextColors[0] nearest the board.
      case 4: 
        g.setClip(originX, originY - 5 * cell, h, 5 * cell);
       
        for(int i = 5; i > 0; i--)
          tileSprites.draw(g, h - cell, -i * cell, nextColors[i - 1]);

        break;
    }
  }

  public void drawBoxedText(Graphics g, String s, int x, int y, int a, boolean drawBk) 
  {
    // Anchors work as in Graphics, over a box as wide as all glyphs; each glyph is frame char -
    // 46, so '0' is frame 2.
    int len = s.length();
    int boxW = len * font.frameWidth;

    if((a & Graphics.RIGHT) != 0) x -= boxW;
    else if((a & Graphics.HCENTER) != 0) x -= boxW / 2;

    if((a & Graphics.BOTTOM) != 0) y -= font.frameHeight;
    else if((a & Graphics.VCENTER) != 0) y -= font.frameHeight / 2;
    
    if(drawBk) 
    {
      g.setClip(x - 1, y - 1, boxW + 2, font.frameHeight + 2);
      
      g.setColor(0xDDDDDD); 
      g.fillRect(x, y, boxW, font.frameHeight);
      
      g.setColor(0x888888); 
      g.drawRect(x - 1, y - 1, boxW + 1, font.frameHeight + 1);
    }
   
    for(int i = 0; i < len; i++) 
    {
      font.drawClipped(g, x, y, s.charAt(i) - 46);
      x += font.frameWidth;
    }
  }

  public void drawText(Graphics g, String s, int x, int y, int a) 
  {
    // Only the horizontal anchor is honoured, and it applies to one glyph width.
    if((a & Graphics.RIGHT) != 0) x -= font.frameWidth;
    else if((a & Graphics.HCENTER) != 0) x -= font.frameWidth / 2;
    
    for(int i = 0; i < s.length(); i++) 
    {
      font.drawClipped(g, x, y, s.charAt(i) - 46);
      // Glyphs stack downward, each overlapping the one above by one pixel.
      y += font.frameHeight - 1;
    }
  }

  private void drawPreview(Graphics g, boolean full) 
  {
    if(count <= 0) return;
    
    // Sum of the last drawn piece's coordinates; it is negative while that piece is outside and
    // grows as the chain enters.
    int previewPos = xs[count - 1] + ys[count - 1];
    
    // While that piece is within one cell of the corner, or on a full redraw, the surround icons
    // are repainted under the entering pieces.
    if(previewPos <= cell || full) 
      drawMenuIcons(g);
    
    if(MainCanvas.idle) return;
    
    switch(this.mode) 
    {
      case 3: 
        if(ys[count - 1] < 0) break;
      case 4: 
        // In mode 4, and in mode 3 once that piece has reached row 0 or below, the strip is
        // revealed by previewPos pixels, capped at one cell on a full redraw and skipped past one
        // cell otherwise.
        if(previewPos > 0) 
        {
          if(previewPos > cell) 
          {
            if(!full) break;
            previewPos = cell;
          }
          drawStrip(g, previewPos);
        }
      default: break;
    }
    // Pieces are drawn last to first so the head ends on top; the tail slot is not drawn.
    for(int j = count - 1; j >= 0; j--) 
      tileSprites.drawClipped(g, xs[j], ys[j], colors[j]);
    
  }

  public void fillBoard() // 为关卡任务填充方块表
  {                                                   
    int rowTop, rowWidth;

    if(rows < 9) 
    {
      switch(level) 
      { 
        case 1:
          rowTop = 2;
          rowWidth = 3;
          break;
        case 2: 
          rowTop = 1;
          rowWidth = 5;
          break;
        case 3:  
          rowTop = 0;
          rowWidth = 7;
          break;
        default: 
          rowTop = 2;
          rowWidth = 2;
          break;
      }
    } 
    else 
    {
      switch(level) 
      { 
        case 1:
          rowTop = 3;
          rowWidth = 3;
          break;
        case 2: 
          rowTop = 1;
          rowWidth = 5;
          break;
        case 3:  
          rowTop = -1;
          rowWidth = 9;
          break;    
        default: 
          rowTop = 3;
          rowWidth = 2;
          break;    
      }
    }
    
    int startColumn = columns - 1;

    // Builds a staircase. Each row starts one column further left, is rowWidth cells wide and is
    // clipped at column 10. Level 1 on 9 rows fills row 3 column 10, row 4 columns 9–10, row 5
    // columns 8–10, row 6 columns 7–9, down to row 8 columns 5–7. A row above 0 still moves the
    // start left.
    for(int row = rowTop; row < rows; row++) 
    {
      int base = row * columns + startColumn; 
      
      if(row >= 0)
        
        for(int x = startColumn; x < startColumn + rowWidth && x < columns; x++) 
        {
          int col;
          
          // Colour 1 to 6, redrawn until it differs from the cells two up, one up, one up and one
          // right, and one left; index 0 is never compared because of the > 0 tests.
          do
            col = Math.abs(rng.nextInt() % 6) + 1;
          while((base - 2 * columns) > 0 && cells[base - 2 * columns] == col || (base - columns) > 0 
              && cells[base - columns] == col || (base - 10) > 0 
              && cells[base - 10] == col || (base - 1) > 0 
              && cells[base - 1] == col);
          
          cells[base++] = col;
        }
      startColumn--;
    }
    // The bottom-right exit cell gets 11, which no piece colour equals, so countMatches never
    // joins it.
    cells[columns * rows - 1] = 11;
  }

  // 返回值：高4位为行数，中间为格子尺寸，低4位为模式
  private int pickCellSize(int raw) 
  {
    int code = raw << 4;
    // Room for the two gaps of (raw + 1) / 3 pixels the constructor adds in nine-row layouts.
    int extra = 2 * ((raw + 1) / 3);
    
    // Heights of 14 (9 rows plus 5 preview), 11 (9 plus 2) and 9 rows select modes 4, 3 and 2;
    // mode 1 needs 8 rows without gaps, or is taken whenever raw <= 8. Example: raw 10 on a 176 ×
    // 220 screen has extra 6, and 146 < 220 and 116 < 176 give mode 4.
    if((raw * 14 + extra) < MainCanvas.screenHeight && (raw * columns + extra) 
        < MainCanvas.screenWidth) 
      return code + 36868;
       
    else if((raw * 11 + extra) < MainCanvas.screenHeight && (raw * columns + extra) 
        < MainCanvas.screenWidth) 
      return code + 36867;
    
    else if((raw * 9 + extra) < MainCanvas.screenHeight && (raw * columns + extra) 
        < MainCanvas.screenWidth) 
      return code + 36866;
    
    else if( ((raw * 8) < MainCanvas.screenHeight && (raw * columns 
        < MainCanvas.screenWidth)) || raw <= 8) 
      return code + 32769;
    
    // Zero loses to any fitting size in the constructor's comparison.
    return 0;
  }

  public void onKeyPressed(int code) // 按键
  {
    // RIGHT sets direction 1 (rightward) and DOWN sets direction 0 (downward); both start the hold
    // count. FIRE, UP, LEFT and the digit keys request a colour rotation.
    if(code == Canvas.RIGHT) 
    {
      rightPressed = 1;
      newDir = 1;
    }
    else if(code == Canvas.DOWN) 
    {
      downPressed = 1;
      newDir = 0;
    }
    else if(code == Canvas.FIRE || (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
        || code == Canvas.LEFT || code == Canvas.UP)
      turnFlag = 1;
  }

  public void onKeyReleased(int code) // 松手
  {
    // Any release ends both holds and resets the hold count; newDir and turnFlag are kept.
    moveTicks = 0;
    rightPressed = 0;
    downPressed = 0; 
  }

  public boolean load(DataInputStream in) // 恢复游戏
  {
    // Order must match save: 128 cell bytes, ten entries of short x, short y, byte colour and byte
    // direction, historyLen, history.length shorts, count, level. nextColors and visited are not
    // stored. On failure it returns false, and fields read before the failure keep their new
    // values.
    try 
    {
      for(int j = 0; j < cells.length; j++)
        cells[j] = in.readByte();               

      for(int j = 0; j < xs.length; j++) 
      {
        xs[j] = in.readShort();
        ys[j] = in.readShort();
        colors[j] = in.readByte();
        dirs[j] = in.readByte();
      }
      
      historyLen = in.readShort();
      
      for(int j = 0; j < history.length; j++)
        history[j] = in.readShort();
      
      count = in.readByte();
      level = in.readByte();
    } 
    catch(Exception e) 
    {
      return false;
    }
    return true;
  }

  public void startLevel(int levelNumber) 
  {
    // -1 matches no tick case; reset below then sets state 0 because count is 0.
    state = -1;
    level = levelNumber;
    
    int k = columns * rows;
    while(--k >= 0) 
      visited[k] = cells[k] = 0;
    
    fillBoard();
    count = 0;
    reset();
  }

  public void spawnPieces()  // 设置方块数据
  {
    count = pieceLimit;
    // Slots 0 to 5 are placed, and only colours 0 to 4 are copied from the preview, so the tail
    // keeps its old colour.
    switch(this.mode) 
    {
      // Mode 3: the head waits one row above column 0 heading down; pieces 1 to 5 sit two rows
      // above columns 0 to 4 with dirs 0, -1, -2, -3, -4, so piece 1 moves down and the rest move
      // left. Because dirs shift back one slot per cell step, each piece then follows the one
      // ahead.
      case 3: 
        newDir = 0;
        ys[0] = -cell;
        dirs[0] = 0;
        xs[0] = 0;
      
        for(int i = 1; i <= pieceLimit; i++) 
        {
          ys[i] = -(2 * cell);
          xs[i] = (i - 1) * cell;
          dirs[i] = 1 - i;
        }
        break;
      // Modes 2 and 4 stack the chain above column 0 moving down; mode 1 lines it up left of row 0
      // moving right.
      case 4:
      case 2: 
        newDir = 0;                                            
      
        for(int i = 0; i <= pieceLimit; i++) 
        {
          ys[i] = -cell * (i + 1);
          xs[i] = 0;
          dirs[i] = 0;
        }
        break;
      default: 
        newDir = 1;
       
        for(int i = 0; i <= pieceLimit; i++) 
        {
          xs[i] = -cell * (i + 1);
          ys[i] = 0;
          dirs[i] = 1;
        }
      break;
    }
    System.arraycopy(nextColors, 0, colors, 0, pieceLimit);
    
    rollColors();
    historyLen = 0;
  }

  private void rollColors() 
  {
    // Advances by 1 to 5 modulo 6, so rotation always changes. The five colours are all of 1 to 6
    // except rotation + 1; for rotation 2 they are 4, 5, 6, 1, 2, with 3 missing.
    rotation = (rotation + 1 + Math.abs(rng.nextInt() % 5)) % 6;
   
    nextColors[0] = 1 + (rotation + 1) % 6;
    nextColors[1] = 1 + (rotation + 2) % 6;
    nextColors[2] = 1 + (rotation + 3) % 6;
    nextColors[3] = 1 + (rotation + 4) % 6;
    nextColors[4] = 1 + (rotation + 5) % 6;
    nextColors[5] = 7;
    
    // Each swap exchanges indices a and a + 1 with a in 0 to 2, so only the first four colours are
    // shuffled and nextColors[4] keeps its place.
    for(int i = 0; i < pieceLimit; i++) 
    {
      int a = Math.abs(rng.nextInt() % 3);
      int tmp = nextColors[a + 1];
      nextColors[a + 1] = nextColors[a];
      nextColors[a] = tmp;
    }
  }

  public void paint(Graphics g)   // 界面效果
  {
    // A full redraw repaints frame, icons, every cell and the preview; later frames repaint only
    // around the moving pieces.
    if(MainCanvas.redrawCount != 0) 
    {
      drawFrame(g, 10);
      drawMenuIcons(g);
      
      for(int x = 0; x < columns; x++)
        for(int y = 0; y < rows; y++)
          drawCell(g, x * cell, y * cell, 1);

      drawPreview(g, true);
    }
    
    drawTimer(g);
    switch(state) 
    {
      // Set by tick after a placement; the three cells right, below and diagonal from the head are
      // repainted. state &= 1 turns 18 into 0 (respawn) and 19 into 1 (keep moving), then control
      // falls into the moving-state drawing.
      case 18: 
      case 19: 
        drawCell(g, xs[0] + cell, ys[0], 1);
        drawCell(g, xs[0] + cell, ys[0] + cell, 1);
        drawCell(g, xs[0], ys[0] + cell, 1);                         
        state &= 1;
      case 1: 
      case 2: 
      case 3: 
        drawPieces(g);
        
        // Repaints the cells the head indicator can cover, then draws sprite 15 to the right of
        // the head or 14 below it, following dirNow.
        if(active) 
        {
          drawCell(g, xs[0] + cell, ys[0] - cell, 1);
          drawCell(g, xs[0] + cell, ys[0], 1);
          drawCell(g, xs[0] + cell * 2, ys[0], 1);
          drawCell(g, xs[0], ys[0] + cell, 1);
          drawCell(g, xs[0], ys[0] + cell * 2, 1);
          drawCell(g, xs[0] + cell, ys[0] + cell, 1);
         
          if(dirNow == 1)
            tileSprites.drawClipped(g, xs[0] + cell, ys[0], 15);
          else
            tileSprites.drawClipped(g, xs[0], ys[0] + cell, 14);
        }
        drawPreview(g, false);
        return;
       
      // Flashes the matched group: visited cells are drawn filled when timer is odd and empty when
      // even. Entered from state 4 with timer speed * 2 (4 at speed 2, so five paints) or from 12
      // with timer 6 (seven paints), then moves on to 5 or 13.
      case 4: 
      case 12: 
        drawPreview(g, false);
        
        for(int x = 0; x < columns; x++)
          for(int y = 0; y < rows; y++)
            if(visited[y * columns + x] == 1)
              drawCell(g, x * cell, y * cell, timer & 1);
        
        if(active) 
        {
          if(dirNow == 1)
            tileSprites.drawClipped(g, xs[0] + cell, ys[0], 15);
          else
            tileSprites.drawClipped(g, xs[0], ys[0] + cell, 14);
        }
        
        if(--timer < 0) 
          state++;
        
        return;
        
      // Exit reached: the exit cell is repainted and the pieces blink for seven paints before tick
      // handles state 41.
      case 40:
        drawCell(g, 10 * cell, (rows - 1) * cell, 1);
        
        if((timer & 1) != 0)
          drawPreview(g, false);
        else
          drawPieces(g);
        
        if(--timer < 0) 
          state++;
        
        return;
        
      case 50:
        drawCell(g, xs[0], ys[0], 1);
        drawCell(g, xs[8], ys[8], 1);
        drawCell(g, xs[1], ys[1], 1);
        drawCell(g, xs[9], ys[9], 0);
        // Frames 8, 9 and 10 cycle every 6 pixels of x + y.
        int tile = 8 + ((xs[8] + ys[8]) / 6) % 3;
        tileSprites.drawClipped(g, xs[8], ys[8], tile);
        tileSprites.drawClipped(g, xs[9], ys[9], tile);
        
        // At each aligned cell both sprites mark their cells 7. Sprite 8 replays history forward
        // from the top-left cell and sprite 9 replays it backward from the exit; after rows + 1
        // aligned steps a full redraw is requested and state becomes 100.
        if((xs[9]) % cell == 0 && ys[9] % cell == 0) 
        {// 对齐格子时沿记录的路径继续
          cells[(ys[9] / cell) * columns + (xs[9] / cell)] = 7;
          cells[(ys[8] / cell) * columns + (xs[8] / cell)] = 7;
          xs[0] = xs[8];
          ys[0] = ys[8];
          xs[1] = xs[9];
          ys[1] = ys[9];
          dirs[0] = history[(historyLen - 1) - xs[7]];
          dirs[1] = history[xs[7]];
          xs[7]++;
          if(xs[7] > rows) 
          {
            MainCanvas.animFrame = 0;
            MainCanvas.redrawCount = 1;
            state = 100;
            return;
          }
        }
        
        // dirs[0] steers sprite 9 back left or up, dirs[1] steers sprite 8 right or down.
        if(dirs[0] == 1) xs[9]--; else ys[9]--; 
        if(dirs[1] == 1) xs[8]++; else ys[8]++; 
    }
  }

  void shiftColors()  // 颜色循环
  {
    // Rotates colours left over slots 0 to count - 1 and leaves the tail equal to the new last
    // one: with count 5, [a, b, c, d, e, x] becomes [b, c, d, e, a, a].
    colors[count] = colors[0];

    for(int j = 0; j < count; j++)
      colors[j] = colors[j + 1];
    
  }

  /**
   * Returns 1 after setting state 200, 2 when the exit animation starts, and 0 otherwise.
   */
  public int tick() // 每一刻执行的状态
  {
    delay = baseDelay - delayStep * speed;
    
    switch(state) 
    {
      case 0:
        spawnPieces();
        active = true;
        state = 1;
      case 1: 
        dirNow = newDir;

        // Counts held ticks, capped at speed + 1; once past speed, pieces move fast until a key is
        // released.
        if(rightPressed == 1 || downPressed == 1)
          moveTicks++;
        
        if(moveTicks > speed) 
          moveTicks = speed + 1;
        
        if(turnFlag == 1) 
        {
          shiftColors();
          turnFlag = 0;
        }
        if(!skipMove) 
        {
          if(moveTicks <= speed) 
          {
            for(int i = 0; i <= count; i++) 
            {
              if(dirs[i] < 0) xs[i]--;
              else if(dirs[i] == 0) ys[i]++;
              else xs[i]++;
            }
          } // 长按加速
          else 
          {
            for(int i = 0; i <= count; i++) 
            {
              if(dirs[i] < 0) 
              {
                // Fast movement steps 2 from an even coordinate and 1 from an odd one, so
                // coordinates are even after each fast step: x = 7 goes to 8, then 10.
                if((xs[i] & 1) == 0) xs[i] -= 2; else xs[i]--;
              }
              else if(dirs[i] == 0) 
              {
                if((ys[i] & 1) == 0) ys[i] += 2; else ys[i]++;
              }
              else 
              {
                if((xs[i] & 1) == 0) xs[i] += 2; else xs[i]++;
              }
            }
          }
        }
        // Decisions are made only when the head sits exactly on a cell corner.
        if((xs[0] % cell) == 0 && (ys[0] % cell) == 0) 
        {
          gridX = xs[0] / cell;
          gridY = ys[0] / cell;
          
          // After a real move each piece takes the direction of the one ahead and the head's step
          // is recorded; a re-check after skipMove does neither.
          if(!skipMove) 
          {
            //记录方向
            for(int i = count; i > 0; i--)
              dirs[i] = dirs[i - 1];
           
            history[historyLen++] = dirNow;
          }
          
          dirs[0] = dirNow;                                    
          if(dirNow == 1) gridX++;
          else gridY++;
         
          // The cell ahead is the exit in the bottom-right corner.
          if(gridX == 10 && gridY == rows - 1) 
          { // 到达右下角出口
            timer = 6;
            state = 40;
            return 0;
          }
          
          // The edge or a filled cell ahead starts speed*2 ticks of grace in state 2, where the
          // player can still turn or rotate colours. A head still above or left of the board can
          // only enter it.
          if(gridX < 0 || gridY < 0 || gridX >= columns || gridY >= rows 
              || cells[gridY * columns + gridX] > 0) 
          {  // 定位发射方块
            state = 2;
            timer = speed * 2;
          }
        }
        skipMove = false;
        break;
      case 2: 
        dirNow = newDir;
        
        // A new direction during grace keeps the head on its cell: the last history entry is
        // overwritten and state 1 re-checks the cell without moving.
        if(dirNow != dirs[0]) 
        {
          skipMove = true; 
          history[historyLen - 1] = dirNow; 
          state = 1;
          break;
        }
        
        // Rotation is refused when the head's current colour already joins two same-colour
        // neighbours at its cell.
        if(turnFlag == 1) 
        {
          if(countMatches(colors[0], columns * (ys[0] / cell) + 
              xs[0] / cell) < 3) 
            shiftColors(); 
          
          turnFlag = 0;
        }
        
        // When the grace runs out the head is placed.
        if(--timer <= 0) 
          state++; 
        
        break;
      case 3: 
        gridX = xs[0] / cell;
        gridY = ys[0] / cell;
       
        int pos = columns * gridY + gridX;
        
        active = false;
       
        // Counted before the head colour is written. The start cell counts as 1, so 3 means two
        // touching cells of that colour. A head off the board is not written.
        matchCount = pos < 0 ? 0 : countMatches(colors[0], pos);
        if(pos >= 0) cells[pos] = colors[0]; 
       
        if(matchCount >= 3) 
        { 
          // The next direction is rightward when piece 1 lies left of the head, otherwise
          // downward.
          if(xs[1] < xs[0]) newDir = 1; 
          else newDir = 0;
          
          dirNow = newDir;
          timer = speed * 2;
          state = 4;
        } 
        else 
        {
          clearVisited();
          
          // With no match and the head at or above the first cell, every other on-board piece is
          // written into cells before returning 1.
          if(pos <= 0) 
          {
            for(int i = 1; i < count; i++)
              if(xs[i] >= 0 && ys[i] >= 0)
                cells[columns * (ys[i] / cell) + xs[i] / cell] = colors[i];
          
            state = 200;
           
            return 1;
          }
        
          state = 10;
        }
        break;
      case 4: 
        if(turnFlag == 1) 
        {
          // The head is already placed, so only pieces 1 to count - 1 rotate.
          colors[count] = colors[1];
        
          for(int j = 1; j < count; j++)
            colors[j] = colors[j + 1];
          
          turnFlag = 0;
        }
        
        dirNow = newDir;
        break;
      case 5: 
        // Removes the flashed group, then shifts every slot forward so piece 1 becomes the head;
        // with none left, state 0 respawns.
        clearMatches();
        historyLen--;
        state = 0;

        for(int i = 1; i <= count; i++) 
        {
          xs[i - 1] = xs[i];
          ys[i - 1] = ys[i];
          dirs[i - 1] = dirs[i];
          colors[i - 1] = colors[i];
        }
        dirs[0] = dirNow;
        count--;
        
        if(count != 0) 
        {
          active = true;
          skipMove = true;
          state = 19;
        }
        break;
      case 10: 
        matchIdx = 1; 
      case 13: 
        clearMatches();
        state = 11; 
      case 11: 
        int k = matchIdx;
        matchCount = 0;
       
        // Places the remaining pieces in order, each written into cells, stopping at the first
        // that completes a group of three; matchIdx keeps the next index so state 13 can resume
        // after the flash.
        while(k < count) 
        {
          gridX = xs[k] / cell;
          gridY = ys[k] / cell;
         
          int pos2 = columns * gridY + gridX;
          
          matchCount = pos2 < 0 ? 0 : countMatches(colors[k], pos2);
          if(pos2 >= 0) cells[pos2] = colors[k];
         
          if(matchCount >= 3) 
          { 
            active = false;
            k++; 
            break;
          }
          
          clearVisited();
         
          // Same ending as state 3: a piece at or above the first cell returns 1.
          if(pos2 <= 0) 
          {
            state = 200;
            return 1;
          }
          k++;      
        }
       
        // No further match: sound 0 plays only when no piece after the head matched, and the chain
        // ends through state 18.
        if(matchCount < 3) 
        {
          if(matchIdx == 1) 
            Game.playSound(0, false);

          historyLen--;
          
          count = 0;
          state = 18;
          break;
        }
        
        Game.playSound(1, false);
       
        matchIdx = k;
        timer = 6;
        state = 12;
        break;
        
      case 41:    
        // Sprites 9 and 1 start on the exit cell, 8 and 0 on the top-left cell, and xs[7] counts
        // aligned steps from 0.
        xs[9] = xs[1] = boardW - 1 - cell;
        ys[9] = ys[1] = boardH - 1 - cell;
        xs[7] = xs[0] = xs[8] = 0;
        ys[0] = ys[8] = 0;
        state = 50;
        return 2;
        
      case 50:
        // Shorter delay while paint drives the exit animation.
        delay = 30L;
        break;
    }
    
    return 0;
  }

  public void save(DataOutputStream out)  // 保存数据
  {
    try 
    {
      // Cells still marked by the latest countMatches are emptied before writing; write errors are
      // ignored.
      clearMatches();

      for(int j = 0; j < cells.length; j++)
        out.writeByte(cells[j]);

      for(int j = 0; j < xs.length; j++) 
      {
        out.writeShort(xs[j]);
        out.writeShort(ys[j]);
        out.writeByte(colors[j]);
        out.writeByte(dirs[j]);
      }
      
      out.writeShort(historyLen);
      
      for(int j = 0; j < history.length; j++)
        out.writeShort(history[j]);
      
      out.writeByte(count);
      out.writeByte(level);
    } 
    catch(Exception e) {}
  }

  int countMatches(int color, int start) // 统计与起点相连的同色方块数
  {
    clearVisited();
   
    // Depth-first fill with queue as a stack. The start counts as 1 whatever its own colour, and
    // every reached cell stays marked in visited. Example: an empty start with colour-3 cells to
    // its right and two to its right returns 3 for colour 3.
    queue[0] = start;
    visited[start] = 1;
    
    int sp = 1, match = 1;
    
    while(sp > 0) 
    {
      sp--;
      
      int pos = queue[sp];
      // The column tests keep neighbours inside the row, so the last column never links to the
      // first cell of the next row; the row tests keep them inside the board's rows.
      if(pos % columns < 10 && cells[pos + 1] == color && visited[pos + 1] != 1) 
      {
        visited[pos + 1] = 1;
        queue[sp++] = pos + 1;
        match++;
      }
      
      if(pos % columns > 0 && cells[pos - 1] == color && visited[pos - 1] != 1) 
      {
        visited[pos - 1] = 1;
        queue[sp++] = pos - 1;
        match++;
      }
      
      if(pos >= columns && cells[pos - columns] == color && visited[pos - columns] != 1) 
      {
        visited[pos - columns] = 1;
        queue[sp++] = pos - columns;
        match++;
      }
      
      if(pos < (rows - 1) * columns && cells[pos + columns] == color 
          && visited[pos + columns] != 1) 
      {
        visited[pos + columns] = 1;
        queue[sp++] = pos + columns;
        match++;
      }
    }     
    return match;
  }

}
