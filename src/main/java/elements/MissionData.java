package elements;

import java.io.DataInputStream;

public final class MissionData
{
  public int missionState = 0;
  public String[][] linkedIds = null;
  public int[][] linkedStates = null;
  public int[][] requiredItems = null;
  public int[][] rewardItems = null;
  
  /**
   * The fields must be read in this exact order: the state, three groups of linked missions,
   * the required items, the reward items, a fourth group of linked missions, then a UTF description.
   */
  public final void read(DataInputStream dis)
    throws Exception
  {
    this.missionState = dis.readByte();
    this.linkedIds = new String[4][];
    this.linkedStates = new int[4][];
    
    int lName = 0;
    int lCount = 0;
    int count = 0;//ids的长度
    int rewardCount = 0;
 	for (int i = 0; i < 3; i += 1)
    {

      // Each group starts with a count, followed by pairs of (id byte, state byte). The id is
      // stored as its decimal string.
      count = dis.readByte();
      String[] ids = new String[count];
      int[] states = new int[count];
      for (int n = 0; n < count; n += 1)
      {
        ids[n] = Integer.toString(dis.readByte());
        	states[n] = dis.readByte();
      }
      this.linkedIds[i] = ids;
      this.linkedStates[i] = states;
    }
    
    //读取所需物品
    int requiredCount = dis.readByte();
    this.requiredItems = new int[requiredCount][2];
    for (int i = 0; i < requiredCount; i += 1)
    {
      // Each required item is an id byte followed by a count short.
      this.requiredItems[i][0] = dis.readByte();
      this.requiredItems[i][1] = dis.readShort();
    }
    //读取奖励物品
    rewardCount = dis.readByte();
    this.rewardItems = new int[rewardCount][2];
    for (int i = 0; i < rewardCount; i += 1)
    {
      this.rewardItems[i][0] = dis.readByte();
      this.rewardItems[i][1] = dis.readShort();
    }
    //读取第4组关联任务
    count = dis.readByte();
    String[] ids = new String[count];
    int[] states = new int[count];
    for (int n = 0; n < count; n += 1)
    {
      ids[n] = Integer.toString(dis.readByte());
      states[n] = dis.readByte();
    }
    this.linkedIds[3] = ids;
    this.linkedStates[3] = states;
    
    //读取描述信息（未使用）
    String description = dis.readUTF();
  }
}
