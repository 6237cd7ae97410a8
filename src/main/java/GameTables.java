/**
 * Shared constant tables, implicitly public static final as interface fields, so every class that
 * uses them reads the same arrays, whose elements stay writable. Three tables are filled by static
 * helper methods when the interface is initialized.
 */
public interface GameTables {
	/**
	 * At each index, this entry and the one in tableInverseSteps sum to 8.
	 */
	int[] tableSteps = {0, 1, 1, 1, 1, 1, 1, 2};
	int[] tableInverseSteps = {8, 7, 7, 7, 7, 7, 7, 6};
	/**
	 * At each index, tableColumns and tableRows sum to 14.
	 */
	int[] tableColumns = {11, 11, 11, 10, 9, 9, 9};
	int[] tableRows = {3, 3, 3, 4, 5, 5, 5};
	short[] tableBossImages = {36, 36, 42, 3};
	int[] tableSpawnPointCounts = {6, 0, 4, 0};
	int[] tableFlashFrames = {4, 3, 2, 3, 4};
	int[] tableFlashDurations = {5, 5, 20, 5, 5};
	int[] tableAttackIntervals = {120, 200, 90, 100};
	/**
	 * Twelve entries, the same count as tableJumpDurations.
	 */
	int[] tableJumpFrames = {0, 0, 0, 0, 2, 3, 4, 3, 4, 3, 1, 0};
	int[] tableJumpDurations = {10, 5, 10, 5, 10, 10, 10, 10, 10, 10, 15, 5};
	int[] tableBiteDurations = {10, 40, 10, 10, 10};
	/**
	 * The second row holds only -1.
	 */
	int[][] tableBossSteps = {{0, 1, 1, 10, 12, 10, 1, 0}, {-1}};

	int[] tableBossMargins = buildBossMargins();
	int[] tableEventChunks = buildEventChunks();
	int[] tableMapModes = {0, 0, 0, 0};

	int[][][] tableFrames = {{{0, 0}, {8, 0}, {2, 20}, {2, 19}}, {{33, 4}, {0, 36}, {13, 0}, {20, 4}}, {{22, 20}, {0, 37}, {17, 19}, {24, 19}}};
	/**
	 * Three groups of four 4-int entries. The last two values of each entry equal those of the
	 * same entry in tableFrameOrigins; only the first two may differ.
	 */
	int[][][] tableFrameBoxes = {{{145, 1, 16, 37}, {0, 62, 35, 48}, {56, 24, 54, 29}, {110, 49, 40, 31}}, {{117, 111, 21, 32}, {35, 82, 43, 24}, {0, 24, 56, 19}, {16, 119, 34, 27}}, {{50, 0, 11, 24}, {0, 0, 25, 24}, {35, 106, 41, 13}, {72, 0, 26, 22}}};
	int[][][] tableFrameOrigins = {{{0, 110, 16, 37}, {110, 1, 35, 48}, {56, 53, 54, 29}, {121, 80, 40, 31}}, {{138, 111, 21, 32}, {78, 82, 43, 24}, {0, 43, 56, 19}, {50, 119, 34, 27}}, {{61, 0, 11, 24}, {25, 0, 25, 24}, {76, 106, 41, 13}, {84, 119, 26, 22}}};

	int[][] tableTitlePage = {{371, 0}, {370, 0}, {369, 100}, {365, 100}};
	int[][] tableMainMenu = {{2, 106}, {3, 109}, {4, 101}, {9, 108}, {5, 102}, {6, 103}, {369, 1}, {366, 104}};
	/**
	 * The same pairs as tableMainMenu, with {74, 111} inserted as the third pair.
	 */
	int[][] tableMainMenuWithPortal = {{2, 106}, {3, 109}, {74, 111}, {4, 101}, {9, 108}, {5, 102}, {6, 103}, {369, 1}, {366, 104}};
	int[][] tableLevelSelect = {{0, 3}, {0, 3}, {0, 3}, {0, 3}, {369, 1}, {367, 100}};
	int[][] tableTextPage = {{371, 0}, {370, 0}, {369, 2}, {367, 2}};
	int[][] tableSettings = {{0, 200}, {0, 400}, {0, 105}, {369, 2}, {367, 2}};
	int[][] tablePortalQuestion = {{371, 0}, {370, 0}, {369, 14}, {367, 100}};
	int[][] tableDemoQuestion = {{371, 0}, {370, 0}, {369, 15}, {367, 100}};
	int[][] tableExitQuestion = {{369, 4}, {368, 2}};
	int[][] tableResetQuestion = {{371, 0}, {370, 0}, {369, 5}, {368, 100}};
	int[][] tableLanguageQuestion = {{369, 300}, {368, 2}};
	int[][] tablePauseMenu = {{0, 6}, {0, 12}, {0, 10}, {0, 9}, {0, 200}};
	int[][] tableGameOverMenu = {{0, 10}, {0, 9}};
	int[][] tableRestartAnswers = {{0, 8}, {0, 11}};
	int[][] tableQuitAnswers = {{0, 7}, {0, 11}};

	int[][] tableHighScoresPage = buildHighScoresPage();

	/**
	 * Static interface methods, implicitly public, each run once during interface initialization
	 * to fill the fields above.
	 */
	static int[] buildBossMargins() {
		return new int[]{20, 20, 20, 20};
	}

	static int[] buildEventChunks() {
		return new int[]{0, 1, 2, 3};
	}

	static int[][] buildHighScoresPage() {
		return new int[][]{{0, 0}, {0, 0}, {0, 0}, {368, 2}};
	}
}
