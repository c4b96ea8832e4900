/*
 * Runs a paged dialog box: show picks a stored conversation, and each call to showLine lays out
 * the box and hands one entry's text to a TextPager. paint draws the framed box, the text and a
 * portrait frame, then sets drawn. update acts only after a paint: it either moves the pager on or
 * steps to the next entry, and it returns true once the last entry has fully shown. Conversations
 * come from readDialogs into the static dialogs table, which every instance shares.
 */
package dialog;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.GraphicsUtil;

import ui.game.GameScreen;

public final class DialogManager {
  private int entryIndex;

  private int entryCount;

  private int portraitFrame;

  private int portraitWidth;

  private int portraitHeight;

  private int portraitX;

  private int portraitY;

  private boolean alternateSide;

  private boolean lineFinished;

  private int boxX;

  private int boxY;

  private int boxWidth;

  private int boxHeight;

  private int textX;

  private int textY;

  private int textWidth;

  private int textHeight;

  private TextPager textPager;

  /**
   * Entries of the conversation being shown, taken straight from the dialogs table and not copied.
   */
  private Vector lines;

  private Image portrait;

  private int textSpeed;

  private int textMode;

  private int layoutType;

  public static int dialogMode;

  public Image background;

  public static int currentPortraitFrame;

  // indices into the 3x3 grid of 16x16 frame pieces in the background image
  public int[][] tiles;

  /**
   * Set by paint and cleared by update, so update does nothing until a frame has been drawn since
   * its last call.
   */
  private boolean drawn;

  /**
   * Filled by readDialogs and read by show; keys are the decimal string of the dialog id.
   */
  public static Hashtable dialogs;

  static {
    dialogMode = 0;
    currentPortraitFrame = 0;
    dialogs = null;
    dialogs = new Hashtable();
  }

  public DialogManager(Image portrait, int layoutType, int textSpeed, int mode) {
    this.background = null;
    entryIndex = 0;
    entryCount = 0;
    portraitFrame = 0;
    portraitWidth = 0;
    portraitHeight = 0;
    portraitX = 0;
    portraitY = 0;
    alternateSide = false;
    lineFinished = false;
    boxX = 0;
    boxY = 0;
    boxWidth = 0;
    boxHeight = 0;
    textX = 0;
    textY = 0;
    textWidth = 0;
    textHeight = 0;
    textPager = null;
    lines = null;
    this.portrait = null;
    this.textSpeed = 0;
    textMode = 0;
    this.layoutType = 0;

    tiles = new int[][] {{1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3}, {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6},
        {4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6}, {7, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9}};

    drawn = false;
    dialogMode = mode;

    this.background = null;
    // Frame pieces are cut from this image by the tile indices in paint.
    this.background = GraphicsUtil.loadImage("/zhandou1/kuang1.png");
    this.portrait = portrait;
    this.textMode = 2;
    this.layoutType = layoutType;
    this.textSpeed = textSpeed;
    this.textPager = new TextPager();
  }

  /**
   * The key must be in dialogs, or size() fails on a null Vector. boxY given here is replaced by
   * layout for layout types 0, 1 and 2.
   */
  public final synchronized void show(String key, int x, int y) {

    this.boxX = x;
    this.boxWidth = 228;
    this.boxY = y;
    this.boxHeight = 59;
    this.lines = (Vector)dialogs.get(key);
    this.entryIndex = 0;
    this.entryCount = this.lines.size();
    this.portraitWidth = 0;
    this.portraitHeight = 0;
    showLine();
  }

  public final synchronized void paint(Graphics graphics) {
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    graphics.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
    for (int row = 0; row < tiles.length; row++) {
      for (int col = 0; col < tiles[0].length; col++) {
        // The clip limits each drawImage to one 16x16 cell, so only the chosen piece of the
        // background shows.
        graphics.setClip(col * 16 - 1, this.boxY + row * 16, 16, 16);
        // A tile index t picks source column (t-1)%3 and row (t-1)/3; for t=5 that is column 1,
        // row 1, so the image is shifted 16 left and 16 up to bring the centre piece into the
        // cell.
        graphics.drawImage(this.background, col * 16 - (tiles[row][col] - 1) % 3 * 16 - 1, this.boxY + row * 16 - (tiles[row][col] - 1) / 3 * 16, 0);
      }

    }

    graphics.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
    // The pager returns true when the current entry has fully shown; update reads this flag.
    this.lineFinished = this.textPager.paint(graphics, -1);
    if (portrait != null)
      drawClipped(graphics, this.portrait, this.portraitFrame, this.portraitWidth, this.portraitHeight, this.portraitX, this.portraitY);
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    this.drawn = true;
  }

  /**
   * Call after paint. It returns true only when the last entry has finished, and false in all
   * other cases.
   */
  public final synchronized boolean update() {
    if (this.drawn) {
      this.drawn = false;
      if (this.lineFinished) {
        this.lineFinished = false;
        if (this.entryIndex + 1 >= this.entryCount) {
          GameScreen.promptAnswer = 0;
          return true;
        }
        // The index moves on only when a prompt answer is set or dialogMode is 0.
        if (GameScreen.promptAnswer != 0 || dialogMode == 0)
          this.entryIndex++;
        // With dialogMode nonzero and no answer yet, no new line is shown: each update that sees a
        // finished line raises the prompt again until GameScreen.promptAnswer becomes nonzero.
        if (GameScreen.promptAnswer == 0 && dialogMode != 0) {
          if (dialogMode != 0)
            if (dialogMode == 2 && !GameScreen.promptSeen) {
              GameScreen.promptPending = true;
              GameScreen.promptType = 1;
            } else {
              GameScreen.promptPending = true;
              GameScreen.promptType = 0;
            }
        } else {
          showLine();
        }
      } else {
        this.textPager.advance();
      }
    }
    return false;
  }

  private final synchronized void showLine() {
    // Toggled before layout so that layout types 1 and 2 switch sides on each entry. The flag is
    // not reset by show, so the side carries over between conversations.
    this.alternateSide = !this.alternateSide;

    layout();
    // entries are stored as "<portrait frame>#<text>"
    String str = (String) this.lines.elementAt(this.entryIndex);
    // An entry such as "12#Hello" gives portrait frame 12 and text "Hello". An entry without '#'
    // makes substring(0, -1) throw.
    this.portraitFrame = Integer.parseInt(str.substring(0, str.indexOf('#')));
    str = str.substring(str.indexOf('#') + 1, str.length());
    currentPortraitFrame = portraitFrame;
    this.textPager.setup(str, this.textX, this.textY, this.textWidth, this.textHeight, this.textSpeed, this.textMode);
  }

  private final synchronized void layout() {
    switch (this.layoutType) {
      case 0:
        this.portraitX = 2;
        this.portraitY = 320 - this.boxHeight + 2;
        this.boxX = 0;
        this.textX = this.boxX + this.portraitWidth + 6;
        this.textY = 320 - this.boxHeight + 6;
        this.boxY = 320 - this.boxHeight;
        break;
      case 1:
        // With boxHeight 59, the box sits at y 0 on one entry and at y 261 on the next.
        this.boxY = this.alternateSide ? 0 : (320 - this.boxHeight);
        this.portraitX = 2;
        this.portraitY = this.boxY + 2;
        this.textX = this.boxX + this.portraitWidth + 12;
        this.textY = this.boxY + 10;
        break;
      case 2:
        if (this.alternateSide) {
          this.portraitX = 2;
          this.textX = this.boxX + this.portraitWidth + 6;
        } else {
          // The portrait moves to the right edge and the text starts at the left.
          this.portraitX = this.boxX + this.boxWidth - this.portraitWidth - 2;
          this.textX = 4;
        }
        this.portraitY = 320 - this.boxHeight + 2;
        this.textY = 320 - this.boxHeight + 6;
        this.boxY = 320 - this.boxHeight;
        break;
    }
    // With portraitWidth 0 this gives a text area of 220 by 55 inside the 228 by 59 box.
    this.textWidth = this.boxWidth - this.portraitWidth - 8;
    this.textHeight = this.boxHeight - 4;

  }

  /**
   * Frames sit side by side in one strip. For frame 2 and width 40, the image is drawn 80 pixels
   * left so the third frame lands at x. Anchor 20 is TOP|LEFT. The clip is left on the portrait
   * rectangle, and paint restores it afterwards.
   */
  private static void drawClipped(Graphics graphics, Image image, int frame, int width, int height, int x, int y) {
    graphics.setClip(x, y, width, height);
    graphics.drawImage(image, x - frame * width, y, 20);
  }

  /**
   * Reads a signed byte id, then UTF strings up to one starting with "DialogE", which is consumed
   * but not stored. On any exception the trace is printed and nothing is stored. SceneData.load
   * relies on the stream being left just past the end marker.
   */
  public static void readDialogs(DataInputStream stream) {
    try {
      int id = stream.readByte();
      Vector vector = new Vector();
      String str = null;
      while (true) {
        if ((str = stream.readUTF()).startsWith("DialogE"))
          break;
        vector.addElement(str);
      }
      vector.trimToSize();
      // An id of 7 is stored under "7". A repeated id replaces the earlier conversation.
      dialogs.put(Integer.toString(id), vector);
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }
}
