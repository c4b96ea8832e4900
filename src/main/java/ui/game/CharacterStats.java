package ui.game;

import control.GameSettings;
import tools.Assets;

public final class CharacterStats
{
    ShopScreen owner;
    public int maxExp;
    public int exp;
    public int attack;
    public int baseAttack;
    public int defense;
    public int speed;
    public int magic;
    public int hitPoints;
    public int maxStamina;
    public int critRate;
    public int maxHitPoints;
    public int totalHitPoints;
    public int totalDefense;
    public int level;
    public int slotIndex;
    public int tier1Value;
    public int tier2Value;
    public int tier3Value;
    public int tier1Ups;
    public int tier2Ups;
    public int tier3Ups;
    public int magicUps;
    public int experience;
    public int state;
    public int fights;

    /**
     * Example for stage 10: maxExp 410, speed 20, magic 110, and tier values 260, 200 and 160.
     */
    CharacterStats(int stage) {
        owner = null;
        critRate = 0;
        tier1Value = 0;
        tier2Value = 0;
        tier3Value = 0;
        tier1Ups = 0;
        tier2Ups = 0;
        tier3Ups = 0;
        magicUps = 0;

        maxExp = stage * 41;
        exp = maxExp;
        attack = stage / 5 + Assets.baseStats[1];
        baseAttack = attack;
        defense = stage + Assets.baseStats[2];
        speed = stage + 10;
        hitPoints = stage + Assets.baseStats[3] + 10;
        magic = stage * 11;
        critRate = stage * 5 / 100 + Assets.baseStats[4];
        maxHitPoints = Assets.baseStats[5];
        maxStamina = maxHitPoints;
        level = stage;
        tier1Value = speed * 13;
        tier2Value = speed * 10;
        tier3Value = speed * 8;
    }

    /**
     * All values are rebuilt from level and then the bonuses are applied again. Current exp is
     * kept while GameSettings.pendingFlag is set.
     */
    public final void recalculate() {
        maxExp = level * 41;
        if (!GameSettings.pendingFlag)
        {
            exp = maxExp;
        }
        attack = level / 5 + Assets.baseStats[1];
        baseAttack = attack;

        defense = level + Assets.baseStats[2];
        speed = level + 10;
        tier1Value = speed * 13;
        tier2Value = speed * 10;
        tier3Value = speed * 8;
        hitPoints = level + Assets.baseStats[3] + 10;
        magic = level * 11;
        critRate = level * 5 / 100 + Assets.baseStats[4];
        maxHitPoints = Assets.baseStats[5];
        maxStamina = maxHitPoints;
        applyAttackBonus();
        applyDefenseBonus();
    }

    /**
     * The owner must be set before the bonuses, because they read owner.itemTable.
     */
    public final void attach(ShopScreen owner) {
        this.owner = owner;
        applyAttackBonus();
        applyDefenseBonus();
    }

    /**
     * Adds item column 4 to defense. The tier values are compounded, so they must only be applied
     * to freshly computed values.
     */
    private void applyAttackBonus() {
        defense += owner.propertyFile.records[owner.tierOffsets[Assets.weaponType]][4];
        totalDefense = defense;

        // Each up multiplies by 1.1 and truncates, for example 260 to 286 to 314.
        for (int i = 0; i < tier1Ups; i++)
            tier1Value = tier1Value * 11 / 10;

        for (int i = 0; i < tier2Ups; i++)
            tier2Value = tier2Value * 11 / 10;

        for (int i = 0; i < tier3Ups; i++)
            tier3Value = tier3Value * 11 / 10;

        // Equipped tiers 0–8, 9–17 and 18–26 take speed from tiers 1, 2 and 3; tier 27 and up leaves
        // speed unchanged.
        if (owner.tierOffsets[Assets.weaponType] < 9)
            speed = tier1Value / 10;
        else
        if (owner.tierOffsets[Assets.weaponType] < 18)
            speed = tier2Value / 10;
        else
        if (owner.tierOffsets[Assets.weaponType] < 27)
            speed = tier3Value / 10;

    }

    public final void removeAttackBonus(int i) {
        // i is a row of itemStats. Column 4 is the defense bonus.
        defense -= owner.propertyFile.records[i][4];
        totalDefense = defense;
    }

    public final void removeDefenseBonus() {
        hitPoints -= owner.propertyFile.records[owner.tierOffsets[3]][5];
        totalHitPoints = hitPoints;
    }

    public final void addAttackBonus(int i) {
        defense += owner.propertyFile.records[i][4];
        totalDefense = defense;
        // Uses the same tier bands as applyAttackBonus; i is the equipped tier.
        if (i < 9)
            speed = tier1Value / 10;
        else
        if (i < 18)
            speed = tier2Value / 10;
        else
        if (i < 27)
            speed = tier3Value / 10;
    }

    /**
     * Adds item column 5 to hitPoints. Each magic up adds 10%, with truncation.
     */
    private void applyDefenseBonus() {
        hitPoints += owner.propertyFile.records[owner.tierOffsets[3]][5];
        totalHitPoints = hitPoints;

        for (int i = 0; i < magicUps; i++)
            magic = magic * 110 / 100;

    }

    /**
     * One further magic up, plus the column 5 hit point bonus again.
     */
    public final void applyMagicBonus() {
        magic = magic * 11 / 10;
        hitPoints += owner.propertyFile.records[owner.tierOffsets[3]][5];
        totalHitPoints = hitPoints;
    }
}
