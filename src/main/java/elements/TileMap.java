/*
 * Loads a tile map from a resource and draws the part of it seen through a window of viewCols by
 * viewRows cells. load reads a file split into tagged sections, giving static layers, a
 * passability grid and a trigger grid, each padded with a one-cell border. It then maps every tile
 * number to that tile's corner in the tileset image. The window is firstCol and firstRow plus a
 * pixel offset: scrollTo places it around a target cell, and drawLayers paints it whole. scrollBy
 * moves it by pixels and, each time a full tile is crossed, paints only the newly exposed column
 * or row into a wrapping buffer tracked by bufferCol and bufferRow; clear empties everything for
 * the next load.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.GraphicsUtil;

public final class TileMap
{
  public Image tileset = null;//背景用地图图片  
   private int layerCount = 0;//层数  
  public short[][] triggers = null;//触发器地图图层（效果和主层一样，标识单元内容信息)  
  /**
   * Static, so every TileMap shares one set of layers: each constructor replaces the array, and
   * clear() empties it for all instances. Slots fill in load order up to layerCount, with room for
   * three.
   */
  public static short[][][] layers = null;//静态图层（按读取顺序存放）  
  public short[][] passability = null;//阻碍图层（标识地图上哪个位置可以过去哪个不行)    
    
  public int tileWidth = 0;  
  public int tileHeight = 0;  
  public int mapCols = 0;  
  public int mapRows = 0;  
  public int firstCol = 0;  
  public int firstRow = 0;  
  public int viewCols = 0;  
  public int viewRows = 0;  
  public int offsetX = 0;  
  public int offsetY = 0;  
  public int bufferCol = 0;  
  public int bufferRow = 0;  
  /**
   * Corner of each tile number inside the tileset, indexed from 1. Entry 0 is unused because a
   * cell value of 0 means an empty cell.
   */
  private int[] tileOffsetX = null;  
  private int[] tileOffsetY = null;  
    
  public TileMap(int viewCols, int viewRows)  
  {  
    this.viewCols = viewCols;  
    this.viewRows = viewRows;  
    layers = new short[3][][];  
  }  
    //窗口在地图上的像素位置
  public final int getViewX()  
  {  
    // One tile width is added on top of firstCol: firstCol 2, tileWidth 16 and offsetX 5 give 3 *
    // 16 + 5 = 53 pixels.
    return (this.firstCol + 1) * this.tileWidth + this.offsetX;  
  }  
    
  public final int getViewY()  
  {  
    return (this.firstRow + 1) * this.tileHeight + this.offsetY;  
  }  
    
  /**
   * Half the view plus one sets the margin. With viewCols 15 the margin is 8: target col 5 keeps
   * firstCol at 0, col 20 on a 40-column map gives 20 - 8 = 12, and col 36 (36 + 8 is not below
   * 40) pins the window to 40 - 15 = 25. In that last case, a map narrower than the view leaves
   * firstCol unchanged.
   */
  public final void scrollTo(int col, int row)  
  {  
    //cols和row的两个方向的处理基本一样，就取出第一个来讲吧
    if (col < (this.viewCols >> 1) + 1) {  
      this.firstCol = 0;  
    }  
    //这一段主要是处理如何判断左右的情况！
    //靠左时从第0列开始，中间时让目标居中，靠右时贴住地图右边
    else if (col + ((this.viewCols >> 1) + 1) < this.mapCols) {  
      this.firstCol = (col - ((this.viewCols >> 1) + 1));  
    } else if (this.mapCols - this.viewCols >= 0) {  
      this.firstCol = (this.mapCols - this.viewCols);  
    }  
     //上面处理cols的判断左右	，这里下面是处理rows的判断上下。。。
    if (row < (this.viewRows >> 1) + 1) {  
      this.firstRow = 0;  
    }  
    else if (row + ((this.viewRows >> 1) + 1) < this.mapRows) {  
      this.firstRow = (row - ((this.viewRows >> 1) + 1));  
    } else if (this.mapRows - this.viewRows > 0) {  
      this.firstRow = (this.mapRows - this.viewRows);  
    }  
  }  
    
  public final boolean scrollBy(int dx, int dy, int direction, Graphics g)  
  {  
    // When direction is 0 and at least one offset is 0, a move toward an edge the window already
    // touches is refused and nothing changes. Any other direction value skips this check.
    if ((direction == 0) &&   
      ((this.offsetX == 0) || (this.offsetY == 0)) &&   
      (((dx < 0) && (this.firstCol == 0)) ||   
      ((dx > 0) && (this.firstCol + this.viewCols >= this.mapCols)) ||   
      ((dy < 0) && (this.firstRow == 0)) ||   
      ((dy > 0) && (this.firstRow + this.viewRows >= this.mapRows))))  
    {  
      return false;  
    }  
    this.offsetX += dx;  
    this.offsetY += dy;  
    // Once a whole tile's worth of pixels builds up on an axis, the window moves one cell, that
    // offset resets to 0 and only the new edge is drawn. With tileWidth 16, moves of 6 and then 10
    // reach 16 and advance firstCol.
    if (Math.abs(this.offsetX) >= this.tileWidth)  
    {  
      this.firstCol += (this.offsetX > 0 ? 1 : -1);  
      //向右滚动，画最右边新露出的一列
      if (this.offsetX > 0)  
      {  
        // Moving right, the new column goes into slot bufferCol and the slot then advances. Moving
        // left, the slot steps back first and the new column goes there, so the two directions
        // undo each other.
        drawRightColumn(g);  
        this.bufferCol += 1;  
        // bufferCol wraps over 0..16 and bufferRow over 0..21. The draw helpers use these as
        // cell positions, multiplied by 16, in a wrapping buffer.
        if (this.bufferCol > 16) this.bufferCol = 0;  
      }  
    //向左滚动，画最左边新露出的一列  
      else  
      {  
        this.bufferCol -= 1;  
        if (this.bufferCol < 0) this.bufferCol = 16;  
        drawLeftColumn(g);  
      }  
      this.offsetX = 0;  
    }  
    if (Math.abs(this.offsetY) >= this.tileHeight)  
    {  
      // Rows use the same steps as columns, with drawBottomRow, drawTopRow and bufferRow.
      this.firstRow += (this.offsetY > 0 ? 1 : -1);  
      if (this.offsetY > 0)  
      {  
        drawBottomRow(g);  
        this.bufferRow += 1;  
        if (this.bufferRow > 21) this.bufferRow = 0;  
      }  
      else  
      {  
        this.bufferRow -= 1;  
        if (this.bufferRow < 0) this.bufferRow = 21;  
        drawTopRow(g);  
      }  
      this.offsetY = 0;  
    }  
    return true;  
  }
    //根据地图数据（firstRow、viewRows之类的）绘制图片
  public final void drawLayers(Graphics g)
  {
    int dx = 0;  
    int dy = 0;  
    int aoffx = 0;  
    int aoffy = 0;  
    int cols = 0;  
    int rows = 0;  
//倒序画所有静态图层   
    for (int layer = this.layerCount - 1; layer >= 0; layer--) {  
      dy = 0;  
      for (rows = 0; (rows < this.viewRows) && (rows < this.mapRows); rows++) {  
        dx = 0;  
        for (cols = 0; (cols < this.viewCols) && (cols < this.mapCols); cols++) {  
          // Window cell (rows, cols) maps to map cell (firstRow + rows, firstCol + cols). Both
          // loops also stop at the map size, so a view larger than the map stays in range.
          short cell = layers[layer][(rows + this.firstRow)][(cols + this.firstCol)];  
        //由地图数据中的firstRow组合起来可以知道从地图总得到第几行，。。
          if (cell != 0)  
          {  
            g.setClip(dx, dy, this.tileWidth, this.tileHeight);  
            g.drawImage(this.tileset, dx - this.tileOffsetX[cell], dy - this.tileOffsetY[cell], 20);  
          }  
          dx += this.tileWidth;  
        }  
        dy += this.tileHeight;  
      }  
    }  
  }  
    //画阻碍图层
  public final void drawPassability(Graphics g)  
  {  
    if (this.passability == null) return;  
    // The grid is shifted by minus the pixel offset and starts one tile up and to the left. The
    // closing translate puts the origin back.
    g.translate(0 - this.offsetX, 0 - this.offsetY);  
    int dx = 0;  
    int dy = 0;  
    int aoffx = 0;  
    int aoffy = 0;  
    int cols = 0;  
    int rows = 0;  
  
    dy = 0 - this.tileHeight;  
    for (rows = 0; (rows < this.viewRows) && (rows < this.mapRows); rows++) {  
      dx = 0 - this.tileWidth;  
      for (cols = 0; (cols < this.viewCols) && (cols < this.mapCols); cols++) {  
        short cell = this.passability[(rows + this.firstRow)][(cols + this.firstCol)];  
  
        if (cell != 0) {  
          g.setClip(dx, dy, this.tileWidth, this.tileHeight);  
          g.drawImage(this.tileset, dx - this.tileOffsetX[cell], dy - this.tileOffsetY[cell], 20);  
        }  
        dx += this.tileWidth;  
      }  
      dy += this.tileHeight;  
    }  
    g.translate(this.offsetX, this.offsetY);  
  }    
//Be called in scrollBy()
	//画最下面新露出的一行
  private void drawBottomRow(Graphics g)  
  {  
    int dx = this.bufferCol;  
    int aoffx = this.bufferCol;  
    int dy = this.bufferRow;  
    int aoffy = 0;  
  
    // Runs after firstRow has grown, so firstRow + viewRows - 1 is the newly exposed map row. A
    // layer-1 cell gets a black fill before its tile, then layer 0 is drawn over the same slot.
    // Buffer cells are 16 pixels whatever tileWidth and tileHeight are. Both slot counters start
    // at bufferCol and wrap modulo viewCols: with bufferCol 14 and viewCols 15, the slots go 14,
    // 0, 1 and on.
    for (int col = 0; (col < this.viewCols) && (col < this.mapCols); col++) {  
      short cell = this.layerCount > 1 ? layers[1][(this.firstRow + this.viewRows - 1)][(col + this.firstCol)] : 0;  
  
      if (cell != 0) {  
        g.setColor(0);  
        g.setClip(dx * 16, dy * 16, this.tileWidth, this.tileHeight);  
        g.fillRect(dx * 16 - 0, dy * 16 - 0, this.tileWidth, this.tileHeight);  
        g.setClip(dx * 16, dy * 16, this.tileWidth, this.tileHeight);  
        g.drawImage(this.tileset, dx * 16 - this.tileOffsetX[cell], dy * 16 - this.tileOffsetY[cell], 20);   
      }  
      dx = (dx + 1) % this.viewCols;  
  
      cell = layers[0][(this.firstRow + this.viewRows - 1)][(col + this.firstCol)];  
  
      if (cell != 0) {  
        g.setClip(aoffx * 16, dy * 16, this.tileWidth, this.tileHeight);  
        g.drawImage(this.tileset, aoffx * 16 - this.tileOffsetX[cell], dy * 16 - this.tileOffsetY[cell], 20);  
      }  
      aoffx = (aoffx + 1) % this.viewCols;  
    }  
  }  
    
  private void drawTopRow(Graphics g)  
  {  
    int dx = this.bufferCol;  
    int aoffx = this.bufferCol;  
    int dy = this.bufferRow;  
    int aoffy = 0;  
  
    for (int col = 0; (col < this.viewCols) && (col < this.mapCols); col++) {  
      // Same drawing as drawBottomRow, but for map row firstRow, after bufferRow has stepped back.
      short cell = this.layerCount > 1 ? layers[1][this.firstRow][(col + this.firstCol)] : 0;  
  
      if (cell != 0) {  
        g.setColor(0);  
        g.setClip(dx * 16, dy * 16, this.tileWidth, this.tileHeight);  
        g.fillRect(dx * 16 - 0, dy * 16 - 0, this.tileWidth, this.tileHeight);  
        g.setClip(dx * 16, dy * 16, this.tileWidth, this.tileHeight);  
       g.drawImage(this.tileset, dx * 16 - this.tileOffsetX[cell], dy * 16 - this.tileOffsetY[cell], 20);  
      }  
      dx = (dx + 1) % this.viewCols;  
       //再画第0层
      cell = layers[0][this.firstRow][(col + this.firstCol)];  
      if (cell != 0) {  
        g.setClip(aoffx * 16, dy * 16, this.tileWidth, this.tileHeight);  
           g.drawImage(this.tileset, aoffx * 16 - this.tileOffsetX[cell], dy * 16 - this.tileOffsetY[cell], 20);  
      }  
      aoffx = (aoffx + 1) % this.viewCols;  
    }  
  }  
    
  private void drawRightColumn(Graphics g)  
  {  
    // Draws the new rightmost column into the wrapping buffer. The row wraps modulo viewRows. dy
    // is used for layer 1 and ady for layer 0. Both start at bufferRow and advance together.
    int dx = this.bufferCol;  
    int dy = this.bufferRow;  
    int ady = this.bufferRow;  
    int rowMax = 0;  
    for (int row = 0; (row < this.viewRows) && (row < this.mapRows); row++)   
    {  
      // The map column is firstCol + viewCols - 1 because firstCol has already been incremented.
      // With viewRows 11 and bufferRow 9, rows land in slots 9, 10, 0, 1 and on.
      short cell = this.layerCount > 1 ? layers[1][(row + this.firstRow)][this.firstCol + this.viewCols - 1] : 0;  
      if (cell != 0) {  
        g.setColor(0);  
        g.setClip(dx * 16, dy * 16, this.tileWidth, this.tileHeight);  
        g.fillRect(dx * 16 - 0, dy * 16 - 0, this.tileWidth, this.tileHeight);  
        g.setClip(dx * 16, dy * 16, this.tileWidth, this.tileHeight);  
         g.drawImage(this.tileset, dx * 16 - this.tileOffsetX[cell], dy * 16 - this.tileOffsetY[cell], 20);  
      }  
      dy = (dy + 1) % this.viewRows;  
  
      cell = layers[0][(row + this.firstRow)][this.firstCol + this.viewCols - 1];  
      if (cell != 0) {  
        g.setClip(dx * 16, ady * 16, this.tileWidth, this.tileHeight);  
        g.drawImage(this.tileset, dx * 16 - this.tileOffsetX[cell], ady * 16 - this.tileOffsetY[cell], 20);  
      }  
      ady = (ady + 1) % this.viewRows;  
    }  
  }  
  
  private void drawLeftColumn(Graphics g)  
  {  
    int dx = this.bufferCol;  
    int dy = this.bufferRow;  
    int ady = this.bufferRow;  
    int rowMax = 0;  
    for (int row = 0; (row < this.viewRows) && (row < this.mapRows); row++)   
    {  
      // Map column firstCol is the one just exposed on the left; the slots are handled as in
      // drawRightColumn.
      short cell = this.layerCount > 1 ? layers[1][(row + this.firstRow)][this.firstCol] : 0;  
      if (cell != 0) {  
        g.setColor(0);  
        g.setClip(dx * 16, dy * 16, this.tileWidth, this.tileHeight);  
        g.fillRect(dx * 16 - 0, dy * 16 - 0, this.tileWidth, this.tileHeight);  
        g.setClip(dx * 16, dy * 16, this.tileWidth, this.tileHeight);  
        g.drawImage(this.tileset, dx * 16 - this.tileOffsetX[cell], dy * 16 - this.tileOffsetY[cell], 20);  
      }  
      dy = (dy + 1) % this.viewRows;  
  
      cell = layers[0][(row + this.firstRow)][this.firstCol ];  
      if (cell != 0) {  
        g.setClip(dx * 16, ady * 16, this.tileWidth, this.tileHeight);  
        g.drawImage(this.tileset, dx * 16 - this.tileOffsetX[cell], ady * 16 - this.tileOffsetY[cell], 20);  
      }  
      ady = (ady + 1) % this.viewRows;  
    }  
  }  
    
  public final void clear()  
  {  
    // viewCols and viewRows are kept; the position, offsets and buffer slots go back to 0, so a
    // later load and scrollTo start fresh.
    this.bufferRow = 0;  
    this.bufferCol = 0;  
    this.tileWidth = 0;  
    this.tileHeight = 0;  
    this.mapCols = 0;  
    this.mapRows = 0;  
    this.tileset = null;  
    this.firstCol = 0;  
    this.firstRow = 0;  
    this.offsetX = 0;  
    this.offsetY = 0;  
    this.layerCount = 0;  
    this.triggers = null;  
    this.passability = null;  
    layers[0] = null;  
    layers[1] = null;  
    layers[2] = null;  
    this.tileOffsetX = null;  
    this.tileOffsetY = null;  
    System.gc();  
  }  
    
  public final void load(String resfile)  
    throws Exception  
  {  
    InputStream is = getClass().getResourceAsStream(resfile);  
    DataInputStream dis = new DataInputStream(is);  
      
    String header = dis.readUTF();  
    if (!header.startsWith("MapB"))  
      throw new IllegalStateException("Map file error");  
    Hashtable ht = null;  
    String line;  
    // Sections are read until a tag starting with "MapE"; any other string is read and ignored.
    // Layer sections size their grids from mapCols and mapRows, so ElementB has to come earlier in
    // the file.
    while (!(line = dis.readUTF()).startsWith("MapE")) {  
      if (line.startsWith("ElementB")) {  
        //单元格尺寸和地图尺寸（地图四周各加一圈边框）
        this.tileWidth = dis.readByte();  
        this.tileHeight = dis.readByte();  
        // A file size of 20 by 15 becomes 22 by 17 here.
        this.mapCols = dis.readByte();  
        this.mapRows = dis.readByte();  
        this.mapCols += 2;  
        this.mapRows += 2;  
  
        System.gc();  
        this.tileset = GraphicsUtil.loadImage("/game/" + dis.readUTF());  
      } else if (line.startsWith("PassMapB")) {  
        readLayer(dis,1);  
      } else if (line.startsWith("StaticMapB")) {  
        readLayer(dis, 0);  
      } else if (line.startsWith("TriggerMapB")) {  
        readLayer(dis,2);  
      }  
    }  
    dis.close();  
    //tileset.getWidth(),tileset.getHeight()是图片的总长宽
    //tileWidth与tileHeight是单元格的长宽
    int width=tileset.getWidth() / this.tileWidth;  
    int height=tileset.getHeight() / this.tileHeight;  
    //记录图片中每个单元格的坐标，编号从1开始
    this.tileOffsetX = new int[(width*height+1)];  
    this.tileOffsetY = new int[(width*height+1)];  
    int counter = 1;  
    int x = 0;  
    //图片的长宽
    for (int row = 0; row + this.tileHeight <= tileset.getHeight(); row += this.tileHeight)  
    {  
      for (int col = 0; col + this.tileWidth <= tileset.getWidth(); col += this.tileWidth)  
      {  
        this.tileOffsetX[counter] = col;  
        this.tileOffsetY[counter] = row;  
        counter++;  
      }  
    }  
  }  
    //读取地图图层      
  private final void readLayer(DataInputStream dis,int layer)  
    throws Exception  
  {         
    //mapRows、mapCols是加上边框后的地图长宽，边框单元不从文件读取
    //静态、阻碍和触发图层都调用了这一个方法。。。
    if (layer==1){
		// Each layer reads (mapRows - 2) * (mapCols - 2) shorts, row by row. Border cells are 0 in
		// the passability and static layers and 1 in the trigger layer. Code 0 appends a static
		// layer at layers[layerCount], so static sections stack in file order, while codes 1 and 2
		// replace the passability and trigger grids.
		passability = new short[this.mapRows][this.mapCols];
		for (int row = 0; row < this.mapRows; row++)     
		  for (int col = 0; col < this.mapCols; col++) {     
		    this.passability[row][col] = ((row == 0) || (col == 0) ||
		     (row == this.mapRows - 1) || (col == this.mapCols - 1) ? 0 : dis.readShort());     
		  }
    }
    else if(layer==0){
		short[][] tempLayer = new short[this.mapRows][this.mapCols];    
		for (int row = 0; row < this.mapRows; row++)     
		  for (int col = 0; col < this.mapCols; col++)     
		    tempLayer[row][col] = ((row == 0) || (col == 0) ||  
		     (row == this.mapRows - 1) || (col == this.mapCols - 1) ? 0 : dis.readShort());     
		layers[layerCount] = tempLayer;
    	layerCount++;
    }
    else if(layer==2){
      this.triggers = new short[this.mapRows][this.mapCols];  
      for (int row = 0; row < this.mapRows; row++)     
      for (int col = 0; col < this.mapCols; col++) {     
        if (!(row == 0) && !(col == 0) && !(row == this.mapRows - 1) && !(col == this.mapCols - 1))  
          this.triggers[row][col] = dis.readShort();     
        else {  
          this.triggers[row][col] = 1;  
        }            
      }     
    }  
      
  }     
}
