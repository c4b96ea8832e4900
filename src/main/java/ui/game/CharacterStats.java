package ui.game;

import control.GameSettings;
import tools.Assets;

public final class CharacterStats
{
    ShopScreen owner;
    public int maxHealth;
    public int health;
    public int baseEnergy;
    public int energy;
    public int baseAttackPower;
    public int attack;
    public int defense;
    public int baseDefensePower;
    public int moveRange;
    public int critRate;
    public int baseMoveRange;
    public int defensePower;
    public int attackPower;
    public int level;
    public int slotIndex;
    public int tier1Value;
    public int tier2Value;
    public int tier3Value;
    public int tier1Ups;
    public int tier2Ups;
    public int tier3Ups;
    public int armorUps;
    public int experience;
    public int state;
    public int fights;

    /**
     * Example for stage 10: maxHealth 410, attack 20, defense 110, and tier values 260, 200 and 160.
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
        armorUps = 0;

        maxHealth = stage * 41;
        health = maxHealth;
        baseEnergy = stage / 5 + Assets.baseStats[1];
        energy = baseEnergy;
        baseAttackPower = stage + Assets.baseStats[2];
        attack = stage + 10;
        baseDefensePower = stage + Assets.baseStats[3] + 10;
        defense = stage * 11;
        critRate = stage * 5 / 100 + Assets.baseStats[4];
        baseMoveRange = Assets.baseStats[5];
        moveRange = baseMoveRange;
        level = stage;
        tier1Value = attack * 13;
        tier2Value = attack * 10;
        tier3Value = attack * 8;
    }

    /**
     * All values are rebuilt from level and then the bonuses are applied again. Current health is
     * kept while GameSettings.keepHealth is set.
     */
    public final void recalculate() {
        maxHealth = level * 41;
        if (!GameSettings.keepHealth)
        {
            health = maxHealth;
        }
        baseEnergy = level / 5 + Assets.baseStats[1];
        energy = baseEnergy;

        baseAttackPower = level + Assets.baseStats[2];
        attack = level + 10;
        tier1Value = attack * 13;
        tier2Value = attack * 10;
        tier3Value = attack * 8;
        baseDefensePower = level + Assets.baseStats[3] + 10;
        defense = level * 11;
        critRate = level * 5 / 100 + Assets.baseStats[4];
        baseMoveRange = Assets.baseStats[5];
        moveRange = baseMoveRange;
        applyAttackBonus();
        applyDefenseBonus();
    }

    /**
     * The owner must be set before the bonuses, because they read owner.propertyFile.
     */
    public final void attach(ShopScreen owner) {
        this.owner = owner;
        applyAttackBonus();
        applyDefenseBonus();
    }

    /**
     * Adds item column 4 to baseAttackPower. The tier values are compounded, so they must only be applied
     * to freshly computed values.
     */
    private void applyAttackBonus() {
        baseAttackPower += owner.propertyFile.records[owner.tierOffsets[Assets.weaponType]][4];
        attackPower = baseAttackPower;

        // Each up multiplies by 1.1 and truncates, for example 260 to 286 to 314.
        for (int i = 0; i < tier1Ups; i++)
            tier1Value = tier1Value * 11 / 10;

        for (int i = 0; i < tier2Ups; i++)
            tier2Value = tier2Value * 11 / 10;

        for (int i = 0; i < tier3Ups; i++)
            tier3Value = tier3Value * 11 / 10;

        // Equipped tiers 0–8, 9–17 and 18–26 take attack from tiers 1, 2 and 3; tier 27 and up leaves
        // attack unchanged.
        if (owner.tierOffsets[Assets.weaponType] < 9)
            attack = tier1Value / 10;
        else
        if (owner.tierOffsets[Assets.weaponType] < 18)
            attack = tier2Value / 10;
        else
        if (owner.tierOffsets[Assets.weaponType] < 27)
            attack = tier3Value / 10;

    }

    public final void removeAttackBonus(int i) {
        // i is a row of propertyFile.records. Column 4 is the attack power bonus.
        baseAttackPower -= owner.propertyFile.records[i][4];
        attackPower = baseAttackPower;
    }

    public final void removeDefenseBonus() {
        baseDefensePower -= owner.propertyFile.records[owner.tierOffsets[3]][5];
        defensePower = baseDefensePower;
    }

    public final void addAttackBonus(int i) {
        baseAttackPower += owner.propertyFile.records[i][4];
        attackPower = baseAttackPower;
        // Uses the same tier bands as applyAttackBonus; i is the equipped tier.
        if (i < 9)
            attack = tier1Value / 10;
        else
        if (i < 18)
            attack = tier2Value / 10;
        else
        if (i < 27)
            attack = tier3Value / 10;
    }

    /**
     * Adds item column 5 to baseDefensePower. Each armour up adds 10% to defense, with truncation.
     */
    private void applyDefenseBonus() {
        baseDefensePower += owner.propertyFile.records[owner.tierOffsets[3]][5];
        defensePower = baseDefensePower;

        for (int i = 0; i < armorUps; i++)
            defense = defense * 110 / 100;

    }

    /**
     * One further armour up, plus the column 5 defence power bonus again.
     */
    public final void applyArmorUp() {
        defense = defense * 11 / 10;
        baseDefensePower += owner.propertyFile.records[owner.tierOffsets[3]][5];
        defensePower = baseDefensePower;
    }
}
