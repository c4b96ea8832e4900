/*
 * Holds one NPC's map position, animation strip and the dialog and mission ids it uses. read fills
 * every field from a binary stream in a fixed order, and release drops the arrays and image
 * afterwards.
 */
package ui.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import tools.GraphicsUtil;

public final class NpcData
{
    public int frameOffset;
    public int pixelX;
    public int pixelY;
    public int interactRight;
    public int interactTop;
    public String replyId;
    public int[] flags;
    public String offerDialogIds[];
    public String handInDialogIds[];
    public String offerMissionIds[];
    public String handInMissionIds[];
    public String talkMissionId;
    public String imagePath;
    public int frameWidth;
    public int animSpeed;
    public int frameCount;
    public Image image;

    public NpcData() {
        frameOffset = 0;
        pixelX = 0;
        pixelY = 0;
        interactRight = 0;
        interactTop = 0;
        replyId = null;
        flags = null;
        offerDialogIds = null;
        handInDialogIds = null;
        offerMissionIds = null;
        handInMissionIds = null;
        talkMissionId = null;
        imagePath = null;
        frameWidth = 0;
        animSpeed = 0;
        frameCount = 0;
        image = null;
    }

    public final void read(DataInputStream in) throws Exception {
        byte count = 0;
        // Tile bytes are signed; x is scaled to (tile+1)*16 and y to tile*16. Example: bytes 2 and
        // 3 give pixelX 48 and pixelY 48.
        pixelX = in.readByte() + 1;
        pixelY = in.readByte() + 1;
        pixelX *= 16;
        pixelY = (pixelY - 1) * 16;
        // The interaction area reaches 10 pixels right of pixelX and 10 pixels above pixelY.
        interactRight = pixelX + 10;
        interactTop = pixelY - 10;
        imagePath = in.readUTF();
        image = GraphicsUtil.loadImage("/Npc/" + imagePath);
        frameWidth = in.readByte();
        animSpeed = in.readByte();
        frameCount = in.readByte();
        // The frame width byte just read is replaced by image width divided by frameCount.
        // Example: a 96-pixel strip of 4 frames gives 24. A frameCount of 0 throws
        // ArithmeticException.
        frameWidth = image.getWidth() / frameCount;
        // This byte is skipped; only its place in the stream matters.
        in.readByte();
        // Ids are stored as signed bytes and kept as decimal strings, the key form used to look
        // them up.
        replyId = Integer.toString(in.readByte());
        flags = new int[4];
        flags[0] = in.readByte();
        flags[1] = in.readByte();
        flags[2] = in.readByte();
        // flags[3] alone is a four-byte int; the first three flags are single bytes.
        flags[3] = in.readInt();
        // Each of the four id lists is a one-byte count followed by that many id bytes; a negative
        // count makes the array allocation throw.
        count = in.readByte();
        offerDialogIds = new String[count];
        int j = 0;

        while (j < count)
        {
            offerDialogIds[j] = Integer.toString(in.readByte());
            j++;
        }
        count = in.readByte();
        handInDialogIds = new String[count];
        int k = 0;

        while (k < count)
        {
            handInDialogIds[k] = Integer.toString(in.readByte());
            k++;
        }
        count = in.readByte();
        offerMissionIds = new String[count];
        int l = 0;

        while (l < count)
        {
            offerMissionIds[l] = Integer.toString(in.readByte());
            l++;
        }
        count = in.readByte();
        handInMissionIds = new String[count];
        int i1 = 0;

        while (i1 < count)
        {
            handInMissionIds[i1] = Integer.toString(in.readByte());
            i1++;
        }
        talkMissionId = Integer.toString(in.readByte());
    }

    /**
     * Position, frame data and the id strings stay set; only the arrays and the image are dropped.
     */
    public final void release()
    {
        flags = null;
        offerDialogIds = null;
        handInDialogIds = null;
        offerMissionIds = null;
        handInMissionIds = null;
        image = null;
    }
}
