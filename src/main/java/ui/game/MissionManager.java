package ui.game;

import control.GameSettings;
import dialog.DialogManager;
import elements.MissionData;
import elements.MissionLoader;
import elements.SceneData;

public final class MissionManager
{
	public NpcData currentNpc;
	private SceneData npcRegistry;
	private GameScreen game;
	public MissionLoader missionLoader;
	public MissionData currentElement;
	private MissionData otherElement;
	public DialogManager dialog;
	private ShopScreen world;

	MissionManager(GameScreen gamescreen, ShopScreen shopscreen)
	{
		currentNpc = null;
		npcRegistry = null;
		game = null;
		missionLoader = null;
		currentElement = null;
		otherElement = null;
		dialog = null;
		world = null;
		game = gamescreen;
		missionLoader = new MissionLoader();
		world = shopscreen;

		// A failed load is only printed. The missions map may then lack keys, and later lookups
		// return null.
		try
		{
			missionLoader.load("/Jiaoben/mission.bin");
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	public final void setNpcRegistry(SceneData sceneData)
	{
		npcRegistry = sceneData;
	}

	public final void interact(int Postion)
	{
		String s = null;
		String s1 = null;
		String s2 = Integer.toString(Postion);
		// A block left ready by the last talk must not count for this one.
		GameScreen.triggered = false;
		// NPCs are keyed by their position as a decimal string.
		currentNpc = (NpcData)npcRegistry.npcs.get(s2);
		game.npc = currentNpc;
		// This picks a frame offset: heroState 4 uses one frame width and heroState 3 uses two.
		// Any other state uses 0.
		if (game.heroState == 4)
			currentNpc.kind = currentNpc.frameWidth;
		else
		if (game.heroState == 3)
			currentNpc.kind = currentNpc.frameWidth * 2;
		else
			currentNpc.kind = 0;
		// The id "0" means the NPC has no start element.
		if (!currentNpc.startElementId.equals("0"))
		{
			currentElement = (MissionData)missionLoader.missions.get(currentNpc.startElementId);
			// Type 5 falls through to the dialogs and type 7 ends the interaction. Type 6 checks
			// whether the mission can be completed here.
			if (currentElement.missionType == 5)
				;
			else
			if (currentElement.missionType == 7)
				return;
			else
			if (currentElement.missionType == 6)
			{
				int j = 0;
				// With no prerequisites and no required items, the mission completes at once.
				if (currentElement.entityNames[2].length == 0 && currentElement.triggerPoints.length == 0)
				{
					finishMission();
					currentElement.missionType = 7;
					return;
				}
				for (int i = 0; i < currentElement.entityNames[2].length; i++)
				{
					otherElement = (MissionData)missionLoader.missions.get(currentElement.entityNames[2][i]);
					// A prerequisite counts when its missionType equals the expected state at the
					// same index.
					if (otherElement.missionType == currentElement.entityCounts[2][i])
						j++;
				}

				for (int k = 0; k < currentElement.triggerPoints.length; k++)
				{
					// Each inventory row is [item id, count]. If a held item is short, the whole
					// interaction ends. An item that is not held adds nothing.
					for (int i1 = 0; i1 < ShopScreen.inventory.length; i1++)
						if (ShopScreen.inventory[i1][0] == currentElement.triggerPoints[k][0])
						{
							if (ShopScreen.inventory[i1][1] >= currentElement.triggerPoints[k][1])
							{
								j++;
								continue;
							}
							return;
						}

				}

				if (j == currentElement.entityNames[2].length + currentElement.triggerPoints.length)
				{
					finishMission();
					currentElement.missionType = 7;
					return;
				}
			}
		}
		// An NPC with flags[0] == 1 and a nonzero flags[1] shows that dialog before any other.
		if (currentNpc.flags[0] == 1 && currentNpc.flags[1] != 0)
		{
			dialog = null;
			dialog = new DialogManager(null, 1, 10, 0);
			s1 = Integer.toString(currentNpc.flags[1]);
			dialog.show(s1, 0, 0);
			game.dialogRequested = true;
			return;
		}
		if (currentNpc.blockElementIds.length != 0)
		{
			// Block elements are checked in order. The first one that passes shows the text with
			// the same index.
			for (int l = 0; l < currentNpc.blockElementIds.length; l++)
			{
				currentElement = (MissionData)missionLoader.missions.get(currentNpc.blockElementIds[l]);
				if (isBlockReady(currentElement))
				{
					dialog = null;
					dialog = new DialogManager(null, 1, 10, 2);
					dialog.show(currentNpc.blockTexts[l], 0, 0);
					game.dialogRequested = true;
					if (GameSettings.levelIndex == 2 && GameSettings.playCount == 0)
						GameSettings.playCount = 1;
					return;
				}
				// isBlockReady sets triggered for any element in state 1, so that element's text
				// shows even when its requirements fail.
				if (!GameScreen.triggered)
					continue;
				GameScreen.triggered = false;
				dialog = null;
				dialog = new DialogManager(null, 1, 10, 2);
				dialog.show(currentNpc.blockTexts[l], 0, 0);
				game.dialogRequested = true;
				return;
			}

		}
		if (currentNpc.hintElementIds.length != 0)
		{
			for (int j1 = 0; j1 < currentNpc.hintElementIds.length; j1++)
			{
				currentElement = (MissionData)missionLoader.missions.get(currentNpc.hintElementIds[j1]);
				if (isHintReady(currentElement))
				{
					dialog = null;
					dialog = new DialogManager(null, 1, 10, 1);
					dialog.show(currentNpc.hintTexts[j1], 0, 0);
					game.dialogRequested = true;
					return;
				}
			}

		}
		// flags[0] == 0 means the NPC only gives its default reply.
		if (currentNpc.flags[0] == 0)
		{
			dialog = null;
			dialog = new DialogManager(null, 1, 10, 0);
			dialog.show(currentNpc.replyId, 0, 0);
			game.dialogRequested = true;
			return;
		}
		s = null;
		String s3 = Integer.toString(currentNpc.flags[0]);
		currentElement = (MissionData)missionLoader.missions.get(s3);
		// A mission in state 1 moves to state 2 after its flags[1] dialog has been shown.
		if (currentElement.missionType == 1 && currentNpc.flags[1] != 0)
		{
			dialog = null;
			dialog = new DialogManager(null, 1, 10, 0);
			s1 = Integer.toString(currentNpc.flags[1]);
			dialog.show(s1, 0, 0);
			game.dialogRequested = true;
			currentElement.missionType = 2;
		}
	}

	/**
	 * A hint is ready when the mission is in state 0 and every entityNames[0] prerequisite is in
	 * its expected state. An empty list counts as ready.
	 */
	private boolean isHintReady(MissionData missiondata)
	{
		if (missiondata.missionType == 0)
		{
			if (missiondata.entityNames[0].length == 0)
				return true;
			int i = 0;
			for (int j = 0; j < missiondata.entityNames[0].length; j++)
			{
				otherElement = (MissionData)missionLoader.missions.get(missiondata.entityNames[0][j]);
				if (otherElement.missionType == missiondata.entityCounts[0][j])
					i++;
			}

			if (i == missiondata.entityNames[0].length)
				return true;
		}
		return false;
	}

	/**
	 * A block is ready only for a mission in state 1. This also sets GameScreen.triggered as a
	 * side effect.
	 */
	private boolean isBlockReady(MissionData missiondata)
	{
		if (missiondata.missionType == 1)
		{
			GameScreen.triggered = true;
			if (missiondata.entityNames[2].length == 0 && missiondata.triggerPoints.length == 0)
				return true;
			int i = 0;
			for (int j = 0; j < missiondata.entityNames[2].length; j++)
			{
				otherElement = (MissionData)missionLoader.missions.get(missiondata.entityNames[2][j]);
				if (otherElement.missionType == missiondata.entityCounts[2][j])
					i++;
			}

			for (int k = 0; k < missiondata.triggerPoints.length; k++)
			{
				for (int l = 0; l < ShopScreen.inventory.length; l++)
					if (ShopScreen.inventory[l][0] == missiondata.triggerPoints[k][0])
					{
						if (ShopScreen.inventory[l][1] >= missiondata.triggerPoints[k][1])
							i++;
						else
							return false;
					}

			}

			if (i == missiondata.entityNames[2].length + missiondata.triggerPoints.length)
				return true;
		}
		return false;
	}

	/**
	 * Puts each linked mission in entityNames[1] into its listed state, then marks this mission as
	 * started (1).
	 */
	public final void startMission()
	{
		if (currentElement.entityNames[1].length != 0)
		{
			for (int i = 0; i < currentElement.entityNames[1].length; i++)
			{
				otherElement = (MissionData)missionLoader.missions.get(currentElement.entityNames[1][i]);
				otherElement.missionType = currentElement.entityCounts[1][i];
			}

		}
		currentElement.missionType = 1;
	}

	/**
	 * Takes the required items, grants the reward items, and sets the linked missions in
	 * entityNames[3]. It then marks this mission as done (2).
	 */
	public final void finishMission()
	{
		for (int i = 0; i < currentElement.triggerPoints.length; i++)
			ShopScreen.removeItem(currentElement.triggerPoints[i][0], currentElement.triggerPoints[i][1]);

		for (int j = 0; j < currentElement.waypoints.length; j++)
			ShopScreen.addItem(currentElement.waypoints[j][0], currentElement.waypoints[j][1]);

		if (currentElement.entityNames[3].length != 0)
		{
			for (int k = 0; k < currentElement.entityNames[3].length; k++)
			{
				otherElement = (MissionData)missionLoader.missions.get(currentElement.entityNames[3][k]);
				otherElement.missionType = currentElement.entityCounts[3][k];
			}

		}
		currentElement.missionType = 2;
	}

	/**
	 * This also replaces currentElement with the looked-up mission.
	 */
	public final boolean isFinished(int i)
	{
		String s = String.valueOf(i);
		currentElement = (MissionData)missionLoader.missions.get(s);
		if (currentElement.missionType == 2)
			return true;
		else
			return false;
	}
}
