/*
 * Base for drawable objects: it keeps a pixel position and a visibility flag that subclasses in
 * this package read directly when painting. The constructor only rejects negative sizes and does
 * not store them.
 */
package elements;

//位置对象的基类
public abstract class PlacedObject
{
  int positionX = 0;//图片位置x
  int positionY = 0;//图片位置y
  boolean visible = true;

  PlacedObject(int width, int height) {
    checkWidth(width);
    checkHeight(height);
  }
  
  public final void setPosition(int x ,int y) {
    this.positionX = x;
    this.positionY = y;
  }
  
  public final void translate(int dx, int dy) {
    this.positionX += dx;
    this.positionY += dy;
  }

  public final int getX() {
    return this.positionX;
  }
  
  public final int getY() {
    return this.positionY;
  }
  public final void setVisible(boolean state) {
    this.visible = state;
  }
  final void checkWidth(int width){
    if (width < 0)
      throw new IllegalArgumentException();
  }
  
  final void checkHeight(int height) {
    if (height < 0)
      throw new IllegalArgumentException();
  }
}
