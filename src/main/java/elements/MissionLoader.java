/*
 * Reads a mission resource whose UTF header must start with "MissionB". A count byte follows, then
 * for each mission a UTF id and the fields MissionData.read consumes. Each mission is stored in
 * the missions table under its id.
 */
package elements;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

//载入关卡数据
public final class MissionLoader
{
  public Hashtable missions = null;
  
  public MissionLoader()
  {
    this.missions = new Hashtable();
  }
  //载入关卡信息
  public final void load(String resource)
    throws Exception
  {
    DataInputStream dis = null;

    InputStream is = new Object().getClass().getResourceAsStream(resource);
    
    dis = new DataInputStream(is);
    //关卡文件的头部
    String header = dis.readUTF();
    if (!header.startsWith("MissionB")) {
      throw new IllegalStateException("scene file error");
    }
    
    int count = dis.readByte();//文件中关卡的数量
    MissionData mission;
    
    for (int i = 0; i < count; i += 1)
    {
      String id = dis.readUTF();
      mission = new MissionData();
      mission.read(dis);
      // A repeated id replaces the earlier entry.
      this.missions.put(id, mission);
    }
    
    dis.close();
    System.gc();
  }
}
