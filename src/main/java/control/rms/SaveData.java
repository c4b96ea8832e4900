/*
 * Saves and restores the game state in a record store of five records with a fixed layout: 1 holds
 * hero stats and progress counters, 2 the music flag, 3 fifteen hero and shop values, 4 the skill
 * tables and inventory, 5 the mission states. save, and the seeding in openOrCreate, write this
 * layout from live GameScreen, ShopScreen, Assets and GameSettings values; each load method reads
 * one record back into its own static array and returns it. Every public method but exists opens
 * the store through openOrCreate and closes it through closeStore before returning. On error the
 * load methods return null, or false for the music flag.
 */
package control.rms;

import elements.MissionData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import control.GameSettings;
import tools.Assets;
import ui.game.GameScreen;
import ui.game.ShopScreen;

public final class SaveData {
    /**
     * Shared handle set by openOrCreate; closeStore closes it but does not clear the field, so it
     * keeps the closed handle until the next open replaces it.
     */
    private static RecordStore recordStore = null;
    public static String recordStoreName = "rec01";
    /**
     * Scratch holder for the mission looked up in the mission loops; after a loop it holds the
     * last one.
     */
    public static MissionData mission = null;
    /**
     * These arrays keep the last result of their load methods, and loadTables reads heroValues to
     * size the inventory.
     */
    public static int[] progress = null;
    public static boolean musicOn = true;
    public static int[] heroValues = null;
    public static int[][][] tables = null;
    public static int[][] missionStates = null;

    /**
     * Opens an existing store as is. Only when opening fails is the store created and seeded from
     * the current game state with the same layout save writes, and then closed; if seeding fails,
     * the store is deleted.
     */
    public static void openOrCreate(final String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
            try {
                // Record ids in a new store start at 1, so the five addRecord calls below produce
                // records 1 to 5, in the order that save and the loaders use.
                recordStore = RecordStore.openRecordStore(name, true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                byte[] record;
                // Record 1: every heroStats int, then five progress ints; with seven stats that is
                // 12 ints, or 48 bytes.
                for(int i = 0; i < GameScreen.heroStats.length; ++i) {
                    out.writeInt(GameScreen.heroStats[i]);
                }

                out.writeInt(GameSettings.levelIndex);
                out.writeInt(GameSettings.difficulty);
                out.writeInt(GameSettings.startTime);
                out.writeInt(GameSettings.playCount);
                out.writeInt(GameScreen.sceneStep);
                record = bytes.toByteArray();
                recordStore.addRecord(record, 0, record.length);
                out.close();
                bytes.close();
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                // Record 2: writeBoolean stores a single byte, 1 for true and 0 for false.
                out.writeBoolean(GameSettings.musicEnabled);
                record = bytes.toByteArray();
                recordStore.addRecord(record, 0, record.length);
                out.close();
                bytes.close();
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                // Record 3: 15 ints. Index 10 is the inventory row count, and loadTables uses it to
                // size record 4's inventory block.
                out.writeInt(ShopScreen.inventory[0][1]);
                out.writeInt(Assets.skillCounts[0]);
                out.writeInt(Assets.skillCounts[1]);
                out.writeInt(Assets.skillCounts[2]);
                out.writeInt(GameScreen.player.health);
                out.writeInt(GameScreen.player.level);
                out.writeInt(GameScreen.player.baseEnergy);
                out.writeInt(GameScreen.player.baseAttackPower);
                out.writeInt(GameScreen.player.attack);
                out.writeInt(GameScreen.player.experience);
                out.writeInt(ShopScreen.inventory.length);
                out.writeInt(GameScreen.shop.tierOffsets[0]);
                out.writeInt(GameScreen.shop.tierOffsets[1]);
                out.writeInt(GameScreen.shop.tierOffsets[2]);
                out.writeInt(GameScreen.shop.tierOffsets[3]);
                record = bytes.toByteArray();
                recordStore.addRecord(record, 0, record.length);
                out.close();
                bytes.close();
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);

                int j;
                int i;
                // Record 4: three 3x10 tables (skill ids, use counts, levels) in row order, then inventory
                // as int pairs.
                for(i = 0; i < 3; ++i) {
                    for(j = 0; j < 10; ++j) {
                        out.writeInt(Assets.skillIds[i][j]);
                    }
                }

                for(i = 0; i < 3; ++i) {
                    for(j = 0; j < 10; ++j) {
                        out.writeInt(Assets.counts[i][j]);
                    }
                }

                for(i = 0; i < 3; ++i) {
                    for(j = 0; j < 10; ++j) {
                        out.writeInt(Assets.levels[i][j]);
                    }
                }

                // Example: with 5 inventory rows, record 4 holds 90 + 10 ints, or 400 bytes.
                for(i = 0; i < ShopScreen.inventory.length; ++i) {
                    for(j = 0; j < 2; ++j) {
                        out.writeInt(ShopScreen.inventory[i][j]);
                    }
                }

                record = bytes.toByteArray();
                recordStore.addRecord(record, 0, record.length);
                out.close();
                bytes.close();
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);

                // Record 5: one (index, missionState) int pair per mission. Missions are looked up
                // by decimal keys "1" to size.
                for(i = 1; i <= GameScreen.director.missionLoader.missions.size(); ++i) {
                    // Missions are fetched by keys "1" to size in turn, and each adds 8 bytes, so
                    // 12 missions give 96 bytes.
                    mission = (MissionData)GameScreen.director.missionLoader.missions.get(Integer.toString(i));
                    out.writeInt(i);
                    out.writeInt(mission.missionState);
                }

                record = bytes.toByteArray();
                recordStore.addRecord(record, 0, record.length);
                out.close();
                bytes.close();
                recordStore.closeRecordStore();
            } catch (Exception e1) {
                e1.printStackTrace();
                // A store seeded only in part is deleted, so the next call seeds it anew.
                closeStore();
                // deleteRecordStore throws while the store is still open, which is why closeStore
                // runs first.
                try {
                    RecordStore.deleteRecordStore(name);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

    }

    /**
     * Rewrites all five records with setRecord, each replaced whole. If a write throws, the
     * records before it already hold the new values and the later ones keep their old ones, and
     * the store is closed in finally.
     */
    public static void save() {
        openOrCreate(recordStoreName);
        if (recordStore != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);

                byte[] record;
                for(int i = 0; i < GameScreen.heroStats.length; ++i) {
                    out.writeInt(GameScreen.heroStats[i]);
                }

                out.writeInt(GameSettings.levelIndex);
                out.writeInt(GameSettings.difficulty);
                out.writeInt(GameSettings.startTime);
                out.writeInt(GameSettings.playCount);
                out.writeInt(GameScreen.sceneStep);
                record = bytes.toByteArray();
                // Must keep record 1's field order, which loadProgress reads back.
                recordStore.setRecord(1, record, 0, record.length);
                out.close();
                bytes.close();
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                out.writeBoolean(GameSettings.musicEnabled);
                record = bytes.toByteArray();
                recordStore.setRecord(2, record, 0, record.length);
                out.close();
                bytes.close();
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);
                // Index 0 of record 3 comes from inventory[0][1]; loadHeroValues returns it as
                // heroValues[0].
                out.writeInt(ShopScreen.inventory[0][1]);
                out.writeInt(Assets.skillCounts[0]);
                out.writeInt(Assets.skillCounts[1]);
                out.writeInt(Assets.skillCounts[2]);
                out.writeInt(GameScreen.player.health);
                out.writeInt(GameScreen.player.level);
                out.writeInt(GameScreen.player.baseEnergy);
                out.writeInt(GameScreen.player.baseAttackPower);
                out.writeInt(GameScreen.player.attack);
                out.writeInt(GameScreen.player.experience);
                // Writes the row count first, so loadTables knows how many inventory pairs follow in
                // record 4.
                out.writeInt(ShopScreen.inventory.length);
                out.writeInt(GameScreen.shop.tierOffsets[0]);
                out.writeInt(GameScreen.shop.tierOffsets[1]);
                out.writeInt(GameScreen.shop.tierOffsets[2]);
                out.writeInt(GameScreen.shop.tierOffsets[3]);
                record = bytes.toByteArray();
                recordStore.setRecord(3, record, 0, record.length);
                out.close();
                bytes.close();
                bytes = new ByteArrayOutputStream();
                out = new DataOutputStream(bytes);

                int i;
                int j;
                for(i = 0; i < 3; ++i) {
                    for(j = 0; j < 10; ++j) {
                        out.writeInt(Assets.skillIds[i][j]);
                    }
                }

                for(i = 0; i < 3; ++i) {
                    for(j = 0; j < 10; ++j) {
                        out.writeInt(Assets.counts[i][j]);
                    }
                }

                for(i = 0; i < 3; ++i) {
                    for(j = 0; j < 10; ++j) {
                        out.writeInt(Assets.levels[i][j]);
                    }
                }

                for(i = 0; i < ShopScreen.inventory.length; ++i) {
                    for(j = 0; j < 2; ++j) {
                        out.writeInt(ShopScreen.inventory[i][j]);
                    }
                }

                record = bytes.toByteArray();
                recordStore.setRecord(4, record, 0, record.length);
                out.close();
                bytes.close();
                // Record 5 uses the same pairs as the seeding code, so missionStates rows read
                // back as index and state.
                ByteArrayOutputStream missionBytes = new ByteArrayOutputStream();
                DataOutputStream missionOut = new DataOutputStream(missionBytes);

                for(i = 1; i <= GameScreen.director.missionLoader.missions.size(); ++i) {
                    mission = (MissionData)GameScreen.director.missionLoader.missions.get(Integer.toString(i));
                    missionOut.writeInt(i);
                    missionOut.writeInt(mission.missionState);
                }

                byte[] missionRecord = missionBytes.toByteArray();
                recordStore.setRecord(5, missionRecord, 0, missionRecord.length);
                missionOut.close();
                missionBytes.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeStore();
            }
        }

    }

    /**
     * Reads record 5 into a fixed 12x2 array: column 0 is the stored index, column 1 the mission
     * state. More than 12 missions throw, and the method returns null.
     */
    public static int[][] loadMissionStates() {
        openOrCreate(recordStoreName);

        try {
            byte[] record = recordStore.getRecord(5);
            // The array is allocated before any reads, so a failed read leaves missionStates
            // partly filled while the method returns null.
            missionStates = new int[12][2];
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);

            // The count comes from the live mission loader, not from the record, so a record
            // holding fewer pairs ends in an EOFException and a null result.
            for(int i = 0; i < GameScreen.director.missionLoader.missions.size(); ++i) {
                mission = (MissionData)GameScreen.director.missionLoader.missions.get(Integer.toString(i));
                missionStates[i][0] = in.readInt();
                missionStates[i][1] = in.readInt();
            }

            in.close();
            bytes.close();
            return missionStates;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore();
        }

        return null;
    }

    /**
     * Needs heroValues from loadHeroValues first, because heroValues[10] sets how many inventory rows
     * are read. Result slots: 0 skill ids, 1 use counts, 2 levels, 3 inventory.
     */
    public static int[][][] loadTables() {
        openOrCreate(recordStoreName);

        try {
            byte[] record = recordStore.getRecord(4);
            tables = new int[4][][];
            int[][] skillIds = new int[3][10];
            int[][] counts = new int[3][10];
            int[][] levels = new int[3][10];
            // When heroValues is still null this line throws, the catch prints it and the method
            // returns null with tables left as an empty four-slot array.
            int[][] inventory = new int[heroValues[10]][2];
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);

            int i;
            int j;
            // Reads in the exact order save writes record 4: all skill ids, then counts, then
            // levels, each row by row, then the inventory pairs.
            for(i = 0; i < 3; ++i) {
                for(j = 0; j < 10; ++j) {
                    skillIds[i][j] = in.readInt();
                }
            }

            for(i = 0; i < 3; ++i) {
                for(j = 0; j < 10; ++j) {
                    counts[i][j] = in.readInt();
                }
            }

            for(i = 0; i < 3; ++i) {
                for(j = 0; j < 10; ++j) {
                    levels[i][j] = in.readInt();
                }
            }

            for(i = 0; i < inventory.length; ++i) {
                for(j = 0; j < 2; ++j) {
                    inventory[i][j] = in.readInt();
                }
            }

            tables[0] = skillIds;
            tables[1] = counts;
            tables[2] = levels;
            tables[3] = inventory;
            in.close();
            bytes.close();
            return tables;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore();
        }

        return null;
    }

    /**
     * Reads the 15 ints of record 3 in write order, so [4] to [9] are the player's health, level,
     * baseEnergy, baseAttackPower, attack and experience, [10] the inventory row count and [11] to
     * [14] the shop tier offsets. It returns null on any failure, and closeStore runs in finally
     * either way.
     */
    public static int[] loadHeroValues() {
        openOrCreate(recordStoreName);

        try {
            byte[] record = recordStore.getRecord(3);
            heroValues = new int[15];
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(bytes);

            for(int i = 0; i < heroValues.length; ++i) {
                heroValues[i] = in.readInt();
            }

            in.close();
            bytes.close();
            return heroValues;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeStore();
        }
    }

    /**
     * Returns the stored flag and keeps it in musicOn; on failure it returns false, and musicOn
     * keeps its earlier value, which is true before any successful load.
     */
    public static boolean loadMusicFlag() {
        openOrCreate(recordStoreName);

        DataInputStream in;
        ByteArrayInputStream bytes;
        try {
            byte[] record = recordStore.getRecord(2);
            bytes = new ByteArrayInputStream(record);
            in = new DataInputStream(bytes);
            // readBoolean treats any nonzero byte as true.
            musicOn = in.readBoolean();
            in.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeStore();
        }

        return musicOn;
    }

    /**
     * Rewrites record 2 alone, so the menu's sound switch keeps its setting in an existing save.
     */
    public static void saveMusicFlag() {
        openOrCreate(recordStoreName);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(GameSettings.musicEnabled);
            byte[] record = bytes.toByteArray();
            recordStore.setRecord(2, record, 0, record.length);
            out.close();
            bytes.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore();
        }
    }

    /**
     * Returns null when the store can't be opened or record 1 can't be read in full.
     */
    public static int[] loadProgress() {
        openOrCreate(recordStoreName);
        if (recordStore != null) {
            try {
                byte[] record = recordStore.getRecord(1);
                progress = new int[12];
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);

                int i;
                // Slots 0 to heroStats.length - 1 take the stats and slots 7 to 11 the levelIndex,
                // difficulty, startTime, playCount and sceneStep values, so the layout lines up
                // only when heroStats has seven entries; then the record's 12 ints fill all 12
                // slots.
                for(i = 0; i < GameScreen.heroStats.length; ++i) {
                    progress[i] = in.readInt();
                }

                progress[7] = in.readInt();
                progress[8] = in.readInt();
                progress[9] = in.readInt();
                progress[10] = in.readInt();
                progress[11] = in.readInt();
                in.close();
                bytes.close();
                return progress;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeStore();
            }
        }

        return null;
    }

    /**
     * Uses the same backward scan as RecordStoreAccess.storeExists, without opening the store.
     * listRecordStores returns null when the suite owns no stores, and that counts as not found.
     */
    public static boolean exists(String name) {
        String[] storeNames = RecordStore.listRecordStores();
        if (storeNames == null) {
            return false;
        } else {
            boolean found = false;

            for(int i = storeNames.length; --i >= 0; ) {
                if (storeNames[i].equals(name)) {
                    found = true;
                    break;
                }
            }

            return found;
        }
    }

    /**
     * Errors on close are printed only, so the caller's result is never replaced by a close
     * failure.
     */
    private static void closeStore() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
