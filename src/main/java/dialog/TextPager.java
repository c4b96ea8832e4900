/*
 * Paints one string inside a rectangle in one of three modes and reports when all of it is
 * visible. setup cuts the text two ways: by char into the lines Vector, used only by mode 2, and
 * by a fixed count of full-width characters per row, used by modes 0 and 1. paint draws the
 * current state and, in modes 0 and 1, also steps it forward every speed calls. advance either
 * asks for a skip or turns a page.
 */
package dialog;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import tools.Assets;
import tools.GraphicsUtil;

public final class TextPager {
  private String text;

  private int charWidth;

  private int lineHeight;

  private int charsPerLine;

  private int textLength;

  private int x;

  private int y;

  private int maxLines;

  private int lineCount;

  private int firstLine;

  private int lineChars;

  private int visibleLines;

  private int revealed;

  private int tickCounter;

  private boolean finished;

  private boolean skipRequested;

  private int speed;

  private int mode;

  private Vector lines;

  public TextPager() {
    this.text = "";
    this.lineHeight = 0;
    this.charWidth = 0;
    this.charsPerLine = 0;
    this.textLength = 0;
    this.x = 0;
    this.y = 0;
    this.maxLines = 0;
    this.lineCount = 0;
    this.firstLine = 0;
    this.lineChars = 0;
    this.visibleLines = 0;
    this.revealed = 0;
    this.tickCounter = 0;
    this.finished = false;
    this.skipRequested = false;
    this.speed = 0;
    this.mode = 0;
    this.lines = null;
  }

  public final synchronized void setup(String text, int x, int y, int width, int height, int speed, int mode) {
    reset();
    this.mode = mode;
    this.visibleLines = (mode == 0) ? 0 : 1;
    this.text = text;
    this.lines = null;
    this.lines = new Vector();
    GraphicsUtil.wrapByChar(this.lines, this.text, width);
    this.x = x;
    this.y = y;
    // width of one full-width character
    this.charWidth = Assets.font.charWidth('\u597d');
    // With width 220 and a charWidth of 12, a row holds 18 characters. A font with charWidth 0
    // would make this division throw.
    this.charsPerLine = width / this.charWidth;
    this.lineHeight = Assets.font.getHeight();
    // One extra row is allowed: with height 55 and lineHeight 16 this gives 3 + 1 = 4.
    this.maxLines = height / this.lineHeight + 1;
    this.textLength = text.length();
    // For 40 characters at 18 per row this gives 40/18 + 1 = 3 rows.
    this.lineCount = this.textLength / this.charsPerLine + 1;
    this.speed = speed;
  }

  // mode 0 reveals whole lines, mode 1 types characters, mode 2 shows two wrapped lines per page
  public final synchronized boolean paint(Graphics graphics, int color) {
    switch (this.mode) {
      case 0:
        return paintByLines(graphics, color);
      case 1:
        return paintByChars(graphics, color);
      case 2:
        return paintTwoLines(graphics, color);
    }
    return false;
  }

  /**
   * Modes 0 and 1 only set a flag that the next paint uses. Mode 2 turns a page of two lines at
   * once. The result is always false.
   */
  public final synchronized boolean advance() {
    switch (this.mode) {
      case 0:
        this.skipRequested = true;
        break;
      case 1:
        this.skipRequested = true;
        break;
      case 2:
        if (this.firstLine < this.lines.size())
          this.firstLine += 2;
        break;
    }
    return false;
  }

  /**
   * Every visible row but the last is drawn in full, and the last is drawn up to revealed. A row
   * that reaches the end of the text sets finished. Every speed-th call reveals one more
   * character. When a row fills, a new row is added, and the view scrolls one row once
   * visibleLines reaches maxLines.
   */
  private final synchronized boolean paintByChars(Graphics graphics, int color) {
    graphics.setFont(Assets.font);
    graphics.setColor(color);
    for (int line = 0; line < this.visibleLines; line++) {
      if ((this.firstLine + line + 1) * this.charsPerLine > this.textLength) {
        this.finished = true;
        this.lineChars = this.textLength - (this.firstLine + line) * this.charsPerLine;
      } else {
        this.lineChars = this.charsPerLine;
      }
      GraphicsUtil.drawOutlinedSubstring(graphics, this.text, 0, -1, Assets.font, (this.firstLine + line) * this.charsPerLine, (line == this.visibleLines - 1) ? this.revealed : this.lineChars, this.x, this.y + line * this.lineHeight);
    }
    if (this.skipRequested) {
      this.skipRequested = false;
      // A skip fills the current row at once instead of waiting for ticks.
      this.revealed = this.lineChars;
    }
    // reset sets tickCounter to -1, so the first call increments it to 0 and reveals a character
    // at once. Speed 0 makes this modulo throw.
    if (++this.tickCounter % this.speed == 0)
      if (++this.revealed >= this.lineChars)
        if (this.finished) {
          this.revealed = this.lineChars;
        } else {
          this.revealed = 0;
          if (++this.visibleLines >= this.maxLines) {
            this.firstLine++;
            this.visibleLines--;
          }
        }
    return (this.revealed == this.lineChars && this.finished);
  }

  /**
   * Starts with no rows visible and adds one row every speed calls, or at once on a skip. It
   * scrolls once maxLines is reached and stops adding when finished is set.
   */
  private final synchronized boolean paintByLines(Graphics graphics, int color) {
    graphics.setFont(Assets.font);
    graphics.setColor(color);
    for (int line = 0; line < this.visibleLines; line++) {
      if ((this.firstLine + line + 1) * this.charsPerLine > this.textLength) {
        this.finished = true;
        this.lineChars = this.textLength - (this.firstLine + line) * this.charsPerLine;
      } else {
        this.lineChars = this.charsPerLine;
      }
      GraphicsUtil.drawOutlinedSubstring(graphics, this.text, 0, -1, Assets.font, (this.firstLine + line) * this.charsPerLine, this.lineChars, this.x, this.y + line * this.lineHeight);
    }
    if (!this.finished && this.skipRequested) {
      this.skipRequested = false;
      if (++this.visibleLines < this.maxLines) {
        // A skip may not show more rows than lineCount.
        if (this.visibleLines + this.firstLine > this.lineCount)
          this.visibleLines--;
      } else {
        this.firstLine++;
        this.visibleLines--;
      }
    } else if (!this.finished && ++this.tickCounter % this.speed == 0 &&
      ++this.visibleLines >= this.maxLines) {
      this.firstLine++;
      this.visibleLines--;
    }
    return this.finished;
  }

  /**
   * Draws the string four times offset by one pixel in colour 153, then once in white (0xFFFFFF)
   * on top. This ignores the colour passed to paint.
   */
  private static void drawOutlined(Graphics graphics, String text, int x, int y, int anchor) {
    graphics.setColor(153);
    graphics.drawString(text, x - 1, y - 1, anchor);
    graphics.drawString(text, x + 1, y + 1, anchor);
    graphics.drawString(text, x - 1, y + 1, anchor);
    graphics.drawString(text, x + 1, y - 1, anchor);
    graphics.setColor(16777215);
    graphics.drawString(text, x, y, anchor);
  }

  private final synchronized boolean paintTwoLines(Graphics graphics, int color) {
    graphics.setFont(Assets.font);
    graphics.setColor(color);
    for (int line = 0; line < 2 && this.firstLine + line < this.lines.size(); line++) {
      drawOutlined(graphics, (String) this.lines.elementAt(this.firstLine + line), this.x, this.y + line * this.lineHeight, 20);
    }
    // True once at most two lines remain from firstLine. For 5 lines, firstLine 0 and 2 give false
    // and 4 gives true.
    return (this.firstLine >= this.lines.size() || this.lines.size() - this.firstLine <= 2);
  }

  private synchronized void reset() {
    this.tickCounter = -1;
    this.text = "";
    this.lineHeight = 0;
    this.charWidth = 0;
    this.lineCount = 0;
    this.textLength = 0;
    this.x = 0;
    this.y = 0;
    this.maxLines = 0;
    this.charsPerLine = 0;
    this.firstLine = 0;
    this.lineChars = 0;
    this.visibleLines = 0;
    this.revealed = 0;
    this.finished = false;
    this.skipRequested = false;
    System.gc();
  }
}
