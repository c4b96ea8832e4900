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
	public MissionData currentMission;
	private MissionData linkedMission;
	public DialogManager dialog;
	private ShopScreen shop;

	MissionManager(GameScreen gamescreen, ShopScreen shopscreen)
	{
		currentNpc = null;
		npcRegistry = null;
		game = null;
		missionLoader = null;
		currentMission = null;
		linkedMission = null;
		dialog = null;
		shop = null;
		game = gamescreen;
		missionLoader = new MissionLoader();
		shop = shopscreen;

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

	public final void interact(int key)
	{
		String dialogId = null;
		String npcKey = Integer.toString(key);
		// A hand-in left ready by the last talk must not count for this one.
		GameScreen.handInReady = false;
		// NPCs are keyed by their position as a decimal string.
		currentNpc = (NpcData)npcRegistry.npcs.get(npcKey);
		game.npc = currentNpc;
		// This picks a frame offset: heroFacing 4 uses one frame width and heroFacing 3 uses two.
		// Any other facing uses 0.
		if (game.heroFacing == 4)
			currentNpc.frameOffset = currentNpc.frameWidth;
		else
		if (game.heroFacing == 3)
			currentNpc.frameOffset = currentNpc.frameWidth * 2;
		else
			currentNpc.frameOffset = 0;
		// The id "0" means the NPC has no talk mission.
		if (!currentNpc.talkMissionId.equals("0"))
		{
			currentMission = (MissionData)missionLoader.missions.get(currentNpc.talkMissionId);
			// State 5 falls through to the dialogs and state 7 ends the interaction. State 6 checks
			// whether the mission can be completed here.
			if (currentMission.missionState == 5)
				;
			else
			if (currentMission.missionState == 7)
				return;
			else
			if (currentMission.missionState == 6)
			{
				int metCount = 0;
				// With no prerequisites and no required items, the mission completes at once.
				if (currentMission.linkedIds[2].length == 0 && currentMission.requiredItems.length == 0)
				{
					finishMission();
					currentMission.missionState = 7;
					return;
				}
				for (int i = 0; i < currentMission.linkedIds[2].length; i++)
				{
					linkedMission = (MissionData)missionLoader.missions.get(currentMission.linkedIds[2][i]);
					// A prerequisite counts when its missionState equals the expected state at the
					// same index.
					if (linkedMission.missionState == currentMission.linkedStates[2][i])
						metCount++;
				}

				for (int k = 0; k < currentMission.requiredItems.length; k++)
				{
					// Each inventory row is [item id, count]. If a held item is short, the whole
					// interaction ends. An item that is not held adds nothing.
					for (int i1 = 0; i1 < ShopScreen.inventory.length; i1++)
						if (ShopScreen.inventory[i1][0] == currentMission.requiredItems[k][0])
						{
							if (ShopScreen.inventory[i1][1] >= currentMission.requiredItems[k][1])
							{
								metCount++;
								continue;
							}
							return;
						}

				}

				if (metCount == currentMission.linkedIds[2].length + currentMission.requiredItems.length)
				{
					finishMission();
					currentMission.missionState = 7;
					return;
				}
			}
		}
		// An NPC with flags[0] == 1 and a nonzero flags[1] shows that dialog before any other.
		if (currentNpc.flags[0] == 1 && currentNpc.flags[1] != 0)
		{
			dialog = null;
			dialog = new DialogManager(null, 1, 10, 0);
			dialogId = Integer.toString(currentNpc.flags[1]);
			dialog.show(dialogId, 0, 0);
			game.dialogRequested = true;
			return;
		}
		if (currentNpc.handInMissionIds.length != 0)
		{
			// Hand-in missions are checked in order. The first one that passes shows the dialog with
			// the same index.
			for (int l = 0; l < currentNpc.handInMissionIds.length; l++)
			{
				currentMission = (MissionData)missionLoader.missions.get(currentNpc.handInMissionIds[l]);
				if (isHandInReady(currentMission))
				{
					dialog = null;
					dialog = new DialogManager(null, 1, 10, 2);
					dialog.show(currentNpc.handInDialogIds[l], 0, 0);
					game.dialogRequested = true;
					if (GameSettings.levelIndex == 2 && GameSettings.playCount == 0)
						GameSettings.playCount = 1;
					return;
				}
				// isHandInReady sets handInReady for any mission in state 1, so that mission's dialog
				// shows even when its requirements fail.
				if (!GameScreen.handInReady)
					continue;
				GameScreen.handInReady = false;
				dialog = null;
				dialog = new DialogManager(null, 1, 10, 2);
				dialog.show(currentNpc.handInDialogIds[l], 0, 0);
				game.dialogRequested = true;
				return;
			}

		}
		if (currentNpc.offerMissionIds.length != 0)
		{
			for (int j1 = 0; j1 < currentNpc.offerMissionIds.length; j1++)
			{
				currentMission = (MissionData)missionLoader.missions.get(currentNpc.offerMissionIds[j1]);
				if (isOfferReady(currentMission))
				{
					dialog = null;
					dialog = new DialogManager(null, 1, 10, 1);
					dialog.show(currentNpc.offerDialogIds[j1], 0, 0);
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
		String missionId = Integer.toString(currentNpc.flags[0]);
		currentMission = (MissionData)missionLoader.missions.get(missionId);
		// A mission in state 1 moves to state 2 after its flags[1] dialog has been shown.
		if (currentMission.missionState == 1 && currentNpc.flags[1] != 0)
		{
			dialog = null;
			dialog = new DialogManager(null, 1, 10, 0);
			dialogId = Integer.toString(currentNpc.flags[1]);
			dialog.show(dialogId, 0, 0);
			game.dialogRequested = true;
			currentMission.missionState = 2;
		}
	}

	/**
	 * An offer is ready when the mission is in state 0 and every linkedIds[0] prerequisite is in
	 * its expected state. An empty list counts as ready.
	 */
	private boolean isOfferReady(MissionData mission)
	{
		if (mission.missionState == 0)
		{
			if (mission.linkedIds[0].length == 0)
				return true;
			int metCount = 0;
			for (int j = 0; j < mission.linkedIds[0].length; j++)
			{
				linkedMission = (MissionData)missionLoader.missions.get(mission.linkedIds[0][j]);
				if (linkedMission.missionState == mission.linkedStates[0][j])
					metCount++;
			}

			if (metCount == mission.linkedIds[0].length)
				return true;
		}
		return false;
	}

	/**
	 * A hand-in is ready only for a mission in state 1. This also sets GameScreen.handInReady as a
	 * side effect.
	 */
	private boolean isHandInReady(MissionData mission)
	{
		if (mission.missionState == 1)
		{
			GameScreen.handInReady = true;
			if (mission.linkedIds[2].length == 0 && mission.requiredItems.length == 0)
				return true;
			int metCount = 0;
			for (int j = 0; j < mission.linkedIds[2].length; j++)
			{
				linkedMission = (MissionData)missionLoader.missions.get(mission.linkedIds[2][j]);
				if (linkedMission.missionState == mission.linkedStates[2][j])
					metCount++;
			}

			for (int k = 0; k < mission.requiredItems.length; k++)
			{
				for (int l = 0; l < ShopScreen.inventory.length; l++)
					if (ShopScreen.inventory[l][0] == mission.requiredItems[k][0])
					{
						if (ShopScreen.inventory[l][1] >= mission.requiredItems[k][1])
							metCount++;
						else
							return false;
					}

			}

			if (metCount == mission.linkedIds[2].length + mission.requiredItems.length)
				return true;
		}
		return false;
	}

	/**
	 * Puts each linked mission in linkedIds[1] into its listed state, then marks this mission as
	 * started (1).
	 */
	public final void startMission()
	{
		if (currentMission.linkedIds[1].length != 0)
		{
			for (int i = 0; i < currentMission.linkedIds[1].length; i++)
			{
				linkedMission = (MissionData)missionLoader.missions.get(currentMission.linkedIds[1][i]);
				linkedMission.missionState = currentMission.linkedStates[1][i];
			}

		}
		currentMission.missionState = 1;
	}

	/**
	 * Takes the required items, grants the reward items, and sets the linked missions in
	 * linkedIds[3]. It then marks this mission as done (2).
	 */
	public final void finishMission()
	{
		for (int i = 0; i < currentMission.requiredItems.length; i++)
			ShopScreen.removeItem(currentMission.requiredItems[i][0], currentMission.requiredItems[i][1]);

		for (int j = 0; j < currentMission.rewardItems.length; j++)
			ShopScreen.addItem(currentMission.rewardItems[j][0], currentMission.rewardItems[j][1]);

		if (currentMission.linkedIds[3].length != 0)
		{
			for (int k = 0; k < currentMission.linkedIds[3].length; k++)
			{
				linkedMission = (MissionData)missionLoader.missions.get(currentMission.linkedIds[3][k]);
				linkedMission.missionState = currentMission.linkedStates[3][k];
			}

		}
		currentMission.missionState = 2;
	}

	/**
	 * This also replaces currentMission with the looked-up mission.
	 */
	public final boolean isFinished(int id)
	{
		String key = String.valueOf(id);
		currentMission = (MissionData)missionLoader.missions.get(key);
		if (currentMission.missionState == 2)
			return true;
		else
			return false;
	}
}
