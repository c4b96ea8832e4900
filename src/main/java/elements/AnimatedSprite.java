/*
 * Cuts a sprite sheet into equal frames and paints one frame at a time at the object's position.
 * It also carries a set of public battle fields that other code reads and writes. The constructor
 * checks the frame size and calls setImage, which records each frame's top-left corner on the
 * sheet and, unless a custom order is set, an identity playback sequence. setSequence,
 * setSequenceIndex and nextFrame move through that sequence, and paintAt draws the entry selected.
 * setClip shapes the rectangle that findTileCollision tests against a tile grid.
 */
package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends PlacedObject
{
  public boolean disabled = false;
  public int retreatCellCount = 0;
  public int x = 0;
  public boolean inactive = false;
  public boolean showingDefend = false;
  public boolean defending = false;
  public boolean showingHit = false;
  public boolean usingSkill = false;
  public boolean cellClaimed = false;
  public int y = 0;
  public int skillSlot = 0;
  public int[][] retreatCells = null;
  public int enemyFacing = 0;
  public int pathStep;
  public int stepFrames = 0;
  public boolean stepping;
  public boolean blocked;
  public boolean attackBuffed;
  public int frame;
  public int framesWalked;
  public int cameraTargetX;
  public int cameraTargetY;
  public int hitAmount;
  public int attackPowerBonus;
  public int hitTicks;
  public int defensePowerBonus = 0;
  public int[][] enemyPath = null;
  public int chosenSkill;
  public int plannedRow;
  public int pathLength;
  public int[][] unitPath;
  public int plannedCol;
  public int moveDirection;
  public int retreatFacing = 0;
  public int unitFacing = 2;
  public int attackDirection = 2;
  public int attackBonus;
  public int defenseBonus;
  public boolean defenseBuffed;
  public boolean moveBuffed;
  public boolean removed;
  public boolean retreating = false;
  // Rounds each battle buff has run so far (it ends at 3 or 5): attack, defence and movement.
  public int attackBuffTurns;
  public int defenseBuffTurns;
  public int moveBuffTurns;
  public Image sheet;
  
  //动画动态数据
  private int frameTotal;//帧数
  private int[] frameSourceX;//动画每帧的x坐标
  private int[] frameSourceY;//动画每帧的y坐标
  private int frameWidth;//动画单一帧的宽度
  private int frameHeight;//动画单一帧的高度
  
  private int[] sequence;//动画播放序列，因为可以让动画倒着播放、不顺着播放，所以要用数组装
  private int sequenceIndex;//序列在数组中的位置
  /**
   * True once setSequence was given an explicit order; setImage then keeps that order instead of
   * rebuilding the identity sequence.
   */
  private boolean customSequence;
  private int[] clipRect = null;//碰撞检测用的矩形（左、上、右、下）
  
  public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
    super(frameWidth, frameHeight);

    // Frames must tile the sheet exactly: a 96x64 sheet with 32x32 frames gives 3 by 2 = 6 frames,
    // while 30-pixel frames on it are refused. Sizes below 1 are refused too, which is stricter
    // than the superclass check.
    if ((frameWidth < 1) || (frameHeight < 1) || 
      (image.getWidth() % frameWidth != 0) || 
      (image.getHeight() % frameHeight != 0)) {
      throw new IllegalArgumentException();
    }
    setImage(image, frameWidth, frameHeight, false);

    // The collision rectangle covers the whole frame until setClip narrows it.
    this.clipRect = new int[] { 0, 0, frameWidth, frameHeight };
  }

  public final void setSequenceIndex(int sequenceIndex) {
    if ((sequenceIndex < 0) || (sequenceIndex >= this.sequence.length)) {
      throw new IndexOutOfBoundsException();
    }
    this.sequenceIndex = sequenceIndex;
  }
  public final void nextFrame()
  {
    this.sequenceIndex = ((this.sequenceIndex + 1) % (this.sequence.length - 1));
  }
    //定位在屏幕上
    //mode 0 全图 1 上部16像素 2 去掉上部16像素
  public final void paintAt(Graphics g, int offsetx, int offsety,int mode)
  {
    if (g == null) {
      throw new NullPointerException();
    }
    if (this.visible)
    {
    // An invisible sprite, or a mode other than 0, 1 or 2, draws nothing.
    if(mode==0){
      g.setClip(this.positionX - offsetx ,this.positionY - offsety,
      this.frameWidth,this.frameHeight);
    }
    else if(mode==1){
      g.setClip(this.positionX - offsetx ,this.positionY - offsety ,
        this.frameWidth,16);
    }
    else if(mode==2){
      g.setClip(this.positionX - offsetx ,this.positionY - offsety + 16,
      this.frameWidth,this.frameHeight-16);
    }
    else 
      return;                                            
      
      // The whole sheet is drawn shifted by the frame's corner on the sheet, so only that frame
      // falls inside the clip; anchor 20 is TOP|LEFT. Example: position (100,50), offsets (40,10)
      // and a frame at (32,0) clip at (60,40) and draw the sheet at (28,40). The clip stays set on
      // g afterwards.
      g.drawImage(this.sheet, 
        this.positionX - offsetx - this.frameSourceX[this.sequence[this.sequenceIndex]], 
        this.positionY - offsety - this.frameSourceY[this.sequence[this.sequenceIndex]], 20);
    }
  }
    //设置播放顺序，null表示按顺序播放全部帧
  public final void setSequence(int[] sequence) {
    int i = 0;
    // A null sequence plays every frame in sheet order from index 0 and drops the custom flag.
    if (sequence == null) {
      this.sequenceIndex = 0;
      this.customSequence = false;
     this.sequence = new int[this.frameTotal];
      for (i = 0; i < this.frameTotal; i++) {
        this.sequence[i] = i;
      }
      return;
    }
    if (sequence.length < 1) {
      throw new IllegalArgumentException();
    }
    // Every entry is checked before anything changes, so a bad entry leaves the old sequence in
    // place. The array is then copied, so later edits by the caller have no effect.
    for (i = 0; i < sequence.length; i++) {
      if ((sequence[i] < 0) || (sequence[i] >= this.frameTotal)) {
        throw new ArrayIndexOutOfBoundsException();
      }
    }
    this.customSequence = true;
    this.sequence = new int[sequence.length];
    System.arraycopy(sequence, 0, this.sequence, 0, sequence.length);
    this.sequenceIndex = 0;
  }
  //设置碰撞检测用的矩形
  public final void setClip(int x, int y, int width, int height) {
    // Stored as left, top, right, bottom: setClip(4, 8, 24, 24) gives {4, 8, 28, 32}.
    this.clipRect[0] = x;
    this.clipRect[1] = y;
    this.clipRect[2] = (x + width);
    this.clipRect[3] = (y + height);
  }
  
  //返回移动后碰撞矩形覆盖的第一个不等于emptyTile的单元值，没有则返回0
  public final int findTileCollision(short[][] tiles, int tileWidth, int tileHeight, int emptyTile, int moveX, int moveY)
  {
    // Tile ranges come from integer division of the moved rectangle's pixel edges. With positionY
    // 40, moveY 2, top 0, bottom 16 and tileHeight 16, row1 is 42/16 = 2 and row2 is 58/16 - 1 =
    // 2. The scan runs row by row from the top-left cell.
    int row1 = (this.positionY + moveY + this.clipRect[1]) / tileHeight;
    int row2 = (this.positionY + moveY + this.clipRect[3]) / tileHeight - 1;
    int col1 = (this.positionX + moveX + this.clipRect[0]) / tileWidth;
    int col2 = (this.positionX + moveX + this.clipRect[2]) / tileWidth - 1;

    for (int i = row1; i <= row2 + 1; i++){
      for (int j = col1; j <= col2 + 1; j++){
        if (tiles[i][j] != emptyTile) {
          return tiles[i][j];
        }
      }
    }
    return 0;
  }
    //init sprite’s parameter
  private void setImage(Image img, int frameWidth, int frameHeight, boolean keepAnimation) {
    int sheetWidth = img.getWidth();
    int sheetHeight = img.getHeight();
    int numFramesX = sheetWidth / frameWidth;
    int numFramesY = sheetHeight / frameHeight;
    this.sheet = img;//animation image
    this.frameWidth = frameWidth;//animation frame width
    this.frameHeight = frameHeight;//animation frame height
    this.frameTotal = (numFramesX * numFramesY);//frame number
    this.frameSourceX = new int[this.frameTotal];//int	store every frame’s position about x parameter
    this.frameSourceY = new int[this.frameTotal];//
    if (!keepAnimation) {
      this.sequenceIndex = 0;
    }
    if (!this.customSequence) {
      this.sequence = new int[this.frameTotal];
    }
    int index = 0;
    int baseX = 0;
    // Frames are numbered row by row: on a 96x64 sheet of 32x32 frames, frame 4 sits at column 32,
    // row 32.
    for (int row = 0; row < sheetHeight; row += frameHeight){
      for (int col = 0; col < sheetWidth; col += frameWidth){
        this.frameSourceX[index] = col;
        this.frameSourceY[index] = row;
        if (!this.customSequence) {
          this.sequence[index] = index;
        }
        index++;
      }
    }
  }
}
