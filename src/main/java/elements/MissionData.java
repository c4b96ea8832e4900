package elements;

import java.io.DataInputStream;

public final class MissionData
{
  public int missionType = 0;
  public String[][] entityNames = null;
  public int[][] entityCounts = null;
  public int[][] triggerPoints = null;
  public int[][] waypoints = null;
  
  /**
   * The fields must be read in this exact order: the type, three entity groups, the trigger
   * points, the waypoints, a fourth entity group, then a UTF description.
   */
  public final void read(DataInputStream dis)
    throws Exception
  {
    this.missionType = dis.readByte();
    this.entityNames = new String[4][];
    this.entityCounts = new int[4][];
    
    int lName = 0;
    int lCount = 0;
    int e = 0;//entityName的长度
    int s = 0;
 	for (int i = 0; i < 3; i += 1)
    {

      // Each group starts with a count, followed by pairs of (id byte, count byte). The id is
      // stored as its decimal string.
      e = dis.readByte();
      String[] entityName = new String[e];
      int[] entityCount = new int[e];
      for (int n = 0; n < e; n += 1)
      {
        entityName[n] = Integer.toString(dis.readByte());
        	entityCount[n] = dis.readByte();
      }
      this.entityNames[i] = entityName;
      this.entityCounts[i] = entityCount;
    }
    
    //读取触发点
    int numTrig = dis.readByte();
    this.triggerPoints = new int[numTrig][2];
    for (int i = 0; i < numTrig; i += 1)
    {
      // Each point is a byte followed by a short.
      this.triggerPoints[i][0] = dis.readByte();
      this.triggerPoints[i][1] = dis.readShort();
    }
    //读取路线点（导航点）
    s = dis.readByte();
    this.waypoints = new int[s][2];
    for (int i = 0; i < s; i += 1)
    {
      this.waypoints[i][0] = dis.readByte();
      this.waypoints[i][1] = dis.readShort();
    }
    //读取第4组实体数据
    e = dis.readByte();
    String[] entityName = new String[e];
    int[] entityCount = new int[e];
    for (int n = 0; n < e; n += 1)
    {
      entityName[n] = Integer.toString(dis.readByte());
      entityCount[n] = dis.readByte();
    }
    this.entityNames[3] = entityName;
    this.entityCounts[3] = entityCount;
    
    //读取描述信息（未使用）
    String description = dis.readUTF();
  }
}
