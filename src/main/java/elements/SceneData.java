/*
 * Loads one scene from a tagged binary resource. After a leading tag starting with "SceneB", it
 * reads UTF tags up to one starting with "SceneE" and sends each known tag to a reader for that
 * section. Entry and exit tables become int arrays, NPCs and events go into tables keyed by UTF
 * names, and dialogs go into DialogManager's shared static table instead of this object. clear
 * drops this object's data but not the dialogs.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import dialog.DialogManager;

import ui.game.NpcData;

public final class SceneData {
  public int[][] entries;

  public int[][] exits;

  public Hashtable npcs;

  public Hashtable events;

  public SceneData() {
    this.entries = null;
    this.exits = null;
    this.npcs = null;
    this.events = null;
    this.npcs = new Hashtable();
    this.events = new Hashtable();
  }

  public final void clear() {
    this.npcs.clear();
    this.events.clear();
    this.entries = null;
    this.exits = null;
    System.gc();
  }

  public final void load(String path) throws Exception {
    // If no resource exists at path, the stream is null and the first readUTF throws.
    InputStream inputStream = new Object().getClass().getResourceAsStream(path);
    DataInputStream dataInputStream = new DataInputStream(inputStream);
    String tag = null;
    if ((tag = dataInputStream.readUTF()).startsWith("SceneB")) {
      while (true) {
        if ((tag = dataInputStream.readUTF()).startsWith("SceneE"))
          break;
        if (tag.startsWith("IInterfaceB")) {
          readEntries(dataInputStream);
          continue;
        }
        if (tag.startsWith("OInterfaceB")) {
          readExits(dataInputStream);
          continue;
        }
        if (tag.startsWith("NPCB")) {
          readNpcs(dataInputStream);
          continue;
        }
        if (tag.startsWith("DialogB")) {
          DialogManager.readDialogs(dataInputStream);
          continue;
        }
        // A tag that matches no case reads nothing more, so the next UTF read starts right after
        // it.
        if (tag.startsWith("EventB"))
          readEvents(dataInputStream);
      }
      dataInputStream.close();
      System.gc();
    } else {
      throw new IllegalStateException("scene file error");
    }
  }

  private void readEntries(DataInputStream stream) throws Exception {
    // The row count is a signed byte, so a value from 128 to 255 reads as negative and the
    // allocation throws. Each row is five signed bytes.
    this.entries = new int[stream.readByte()][5];
    for (byte i = 0; i < this.entries.length; i++) {
      this.entries[i][0] = stream.readByte();
      this.entries[i][1] = stream.readByte();
      this.entries[i][2] = stream.readByte();
      this.entries[i][3] = stream.readByte();
      this.entries[i][4] = stream.readByte();
    }
  }

  private void readExits(DataInputStream stream) throws Exception {
    this.exits = new int[stream.readByte()][3];
    for (byte i = 0; i < this.exits.length; i++) {
      this.exits[i][0] = stream.readByte();
      // The second byte is stored minus one, so a stored 3 becomes 2.
      this.exits[i][1] = stream.readByte() - 1;
      this.exits[i][2] = stream.readByte();
    }
  }

  private void readNpcs(DataInputStream stream) throws Exception {
    byte count = stream.readByte();
    for (byte i = 0; i < count; i++) {
      String key = stream.readUTF();
      NpcData npcData = new NpcData();
      npcData.read(stream);
      // A repeated key replaces the earlier NPC; readEvents does the same for events.
      this.npcs.put(key, npcData);
    }
  }

  private void readEvents(DataInputStream stream) throws Exception {
    byte count = stream.readByte();
    for (byte i = 0; i < count; i++) {
      String key = stream.readUTF();
      EventData eventData = new EventData();
      eventData.read(stream);
      this.events.put(key, eventData);
    }
  }
}
