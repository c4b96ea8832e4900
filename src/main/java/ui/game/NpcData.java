package ui.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import tools.GraphicsUtil;

public final class NpcData
{
    public int kind;
    public int pixelX;
    public int pixelY;
    public int interactRight;
    public int interactTop;
    public String replyId;
    public int[] flags;
    public String hintTexts[];
    public String blockTexts[];
    public String hintElementIds[];
    public String blockElementIds[];
    public String startElementId;
    public String imagePath;
    public int frameWidth;
    public int animSpeed;
    public int frameCount;
    public Image image;

    public NpcData() {
        kind = 0;
        pixelX = 0;
        pixelY = 0;
        interactRight = 0;
        interactTop = 0;
        replyId = null;
        flags = null;
        hintTexts = null;
        blockTexts = null;
        hintElementIds = null;
        blockElementIds = null;
        startElementId = null;
        imagePath = null;
        frameWidth = 0;
        animSpeed = 0;
        frameCount = 0;
        image = null;
    }

    public final void read(DataInputStream datainputstream) throws Exception {
        byte byte0 = 0;
        // Tile bytes become pixels. For x = 3, pixelX is 4 * 16 = 64. For y = 3, pixelY is 3 * 16
        // = 48.
        pixelX = datainputstream.readByte() + 1;
        pixelY = datainputstream.readByte() + 1;
        pixelX *= 16;
        pixelY = (pixelY - 1) * 16;
        // The interaction box extends 10 pixels right of and 10 pixels above that point.
        interactRight = pixelX + 10;
        interactTop = pixelY - 10;
        imagePath = datainputstream.readUTF();
        image = GraphicsUtil.loadImage((new StringBuffer())
            .append("/Npc/").append(imagePath).toString());
        frameWidth = datainputstream.readByte();
        animSpeed = datainputstream.readByte();
        frameCount = datainputstream.readByte();
        // The frame width from the file is replaced by the image width divided by frameCount. A
        // frameCount of 0 throws.
        frameWidth = image.getWidth() / frameCount;
        // This byte is read and discarded to keep the stream aligned.
        datainputstream.readByte();
        replyId = Integer.toString(datainputstream.readByte());
        flags = new int[4];
        flags[0] = datainputstream.readByte();
        flags[1] = datainputstream.readByte();
        flags[2] = datainputstream.readByte();
        flags[3] = datainputstream.readInt();
        // Counts are signed bytes, so a negative count throws when the array is sized.
        byte0 = datainputstream.readByte();
        hintTexts = new String[byte0];
        int j = 0;

        while (j < byte0)
        {
            hintTexts[j] = Integer.toString(datainputstream.readByte());
            j++;
        }
        byte0 = datainputstream.readByte();
        blockTexts = new String[byte0];
        int k = 0;

        while (k < byte0)
        {
            blockTexts[k] = Integer.toString(datainputstream.readByte());
            k++;
        }
        byte0 = datainputstream.readByte();
        hintElementIds = new String[byte0];
        int l = 0;

        while (l < byte0)
        {
            // Ids are kept as decimal strings so they match the mission map keys.
            hintElementIds[l] = Integer.toString(datainputstream.readByte());
            l++;
        }
        byte0 = datainputstream.readByte();
        blockElementIds = new String[byte0];
        int i1 = 0;

        while (i1 < byte0)
        {
            blockElementIds[i1] = Integer.toString(datainputstream.readByte());
            i1++;
        }
        startElementId = Integer.toString(datainputstream.readByte());
    }

    /**
     * Drops the arrays and the image. The NPC must not be interacted with afterwards.
     */
    public final void release()
    {
        flags = null;
        hintTexts = null;
        blockTexts = null;
        hintElementIds = null;
        blockElementIds = null;
        image = null;
    }
}
