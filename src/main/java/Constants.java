/**
 * Design numbers of the game. The per-stage tables are indexed by worldIndex * 4 + levelNumber
 * (three worlds of four stages).
 */
public final class Constants {
    /**
     * Points of a landing by ballType, from 0 (within 7 px of the platform centre) to 3 (at its
     * edge).
     */
    static final int[] bonusThresholds = {500, 300, 200, 100};

    /**
     * Parallax kind of the platforms by levelNumber: 2 with a beacon, 3 with running lights, 1
     * bobbing, 4 bobbing with a beacon.
     */
    static final int[] platformKinds = {2, 3, 1, 4};

    /**
     * Wind of each stage, added to every flight step: fx moves the player left when positive (the
     * sign state 4 uses), fy moves it down when positive.
     */
    static final int[] windX = {0, 1, 0, -1, 0, 1, -1, 1, -2, 0, 0, -1};
    static final int[] windY = {0, 0, 1, 0, -1, 2, 2, -2, 3, 4, -2, 4};

    /**
     * Player.stages of each stage at the start of every swing: the pivot target of a kind 0 stage
     * (even levelNumber), or the one bobbing target of a kind 1 stage (odd levelNumber).
     */
    static final int[] targetStages = {0, 1, 0, 1, 2, 1, 3, 1, 4, 1, 3, 1};
}
