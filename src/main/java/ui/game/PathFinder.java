/*
 * Finds a route on the battle grid by flooding step distances outward from the start cell, then
 * walking back from the destination along falling distances. findPath drives the private helpers,
 * and they all share the static grid, trace, row, column and distance fields. The result is left
 * in the static path and is overwritten by the next call.
 */
package ui.game;

public final class PathFinder
{

	/**
	 * grid holds flood distances from 1 upwards plus the marker values; 0 means free and not yet
	 * reached.
	 */
	static int grid[][] = null;
	static int column;
	static int row;
	static int distance;
	static int traceLength = 0;
	static int pathIndex = 0;
	static int stepCount = 0;
	/**
	 * trace collects cells from the destination side back towards the start, up to 90 cells.
	 */
	static int trace[][] = null;
	static int path[][] = null;

	/**
	 * A breadth-first flood over BattleScreen.occupancyMap, indexed [y][x]. On success, path lists [row,
	 * column] steps from the start. On failure, path is the start cell alone.
	 */
	public static boolean findPath(int maxLength, int startX, int startY, int destX, int destY, boolean toDestination)
	{
		grid = null;
		trace = null;
		traceLength = 0;
		pathIndex = 0;
		stepCount = 0;
		// A new grid each call drops the distances of the previous search.
		grid = new int[BattleScreen.occupancyMap.length][BattleScreen.occupancyMap[0].length];
		trace = new int[90][2];
		// grid markers: 100 start, 101 destination, 103 blocked
		grid[startY][startX] = 100;
		grid[destY][destX] = 101;
		path = null;
		// Occupied cells become 103 after the markers are placed, so an occupied start or
		// destination cell is stored as 103.
		for (int j = 0; j < BattleScreen.occupancyMap[0].length; j++)
		{
			for (int l = 0; l < BattleScreen.occupancyMap.length; l++)
				if (BattleScreen.occupancyMap[l][j] != 0)
					grid[l][j] = 103;

		}

		// The start's free neighbours get 1; pass k then gives free neighbours of every cell
		// holding k the value k+1. Passes stop at k 19, so no distance exceeds 20.
		markNeighbours(startY, startX, 0);
		for (int k = 1; k < 20; k++)
		{
			for (int i1 = 0; i1 < BattleScreen.occupancyMap.length; i1++)
			{
				for (int l1 = 0; l1 < BattleScreen.occupancyMap[0].length; l1++)
					if (grid[i1][l1] == k)
						markNeighbours(i1, l1, k);

			}

		}

		// Reachable means some orthogonal neighbour of the destination holds a distance or the
		// start marker 100.
		if (hasReachableNeighbour(destY, destX))
		{
			// Example: start (0,0), destination (0,3) on a free row gives (0,1)=1 and (0,2)=2.
			// stepToNearest records (0,2), traceBack records (0,1), and reading trace backwards
			// yields (0,1),(0,2).
			stepToNearest(destY, destX);
			traceBack(row, column, distance);
			// stepCount ends equal to traceLength.
			for (int j1 = traceLength - 1; j1 >= 0; j1--)
				stepCount++;

			if (!toDestination)
			{
				// Without toDestination, the path is cut to maxLength and never includes the destination.
				// For example, with a trace of 5 and a maxLength of 3, the path is the 3 steps
				// nearest the start.
				int length = maxLength < stepCount ? maxLength : stepCount;
				path = new int[length][2];
				for (int i2 = traceLength - 1; i2 > traceLength - 1 - length; i2--)
				{
					path[pathIndex][0] = trace[i2][0];
					path[pathIndex][1] = trace[i2][1];
					pathIndex++;
				}

			} else
			if (maxLength < stepCount)
			{
				path = new int[maxLength][2];
				for (int j2 = traceLength - 1; j2 > traceLength - 1 - maxLength; j2--)
				{
					path[pathIndex][0] = trace[j2][0];
					path[pathIndex][1] = trace[j2][1];
					pathIndex++;
				}

			} else
			{
				// When the whole route fits, the destination is added after the traced steps; the
				// example above gives three rows ending at (0,3).
				path = new int[stepCount + 1][2];
				for (int k2 = traceLength - 1; k2 > traceLength - 1 - stepCount; k2--)
				{
					path[pathIndex][0] = trace[k2][0];
					path[pathIndex][1] = trace[k2][1];
					pathIndex++;
				}

				path[path.length - 1][0] = destY;
				path[path.length - 1][1] = destX;
			}
			return true;
		} else
		{
			// On failure the unit stays put: path holds only the start cell.
			path = null;
			path = new int[1][2];
			path[0][0] = startY;
			path[0][1] = startX;
			return false;
		}
	}

	// Gives every free neighbour of the cell the next distance value.
	private static void markNeighbours(int y, int x, int value)
	{
		// Only cells holding 0 are written, so markers and earlier, smaller distances are kept.
		if (y - 1 >= 0 && grid[y - 1][x] == 0)
			grid[y - 1][x] = value + 1;
		if (y + 1 < BattleScreen.occupancyMap.length && grid[y + 1][x] == 0)
			grid[y + 1][x] = value + 1;
		if (x - 1 >= 0 && grid[y][x - 1] == 0)
			grid[y][x - 1] = value + 1;
		if (x + 1 < BattleScreen.occupancyMap[0].length && grid[y][x + 1] == 0)
			grid[y][x + 1] = value + 1;
	}

	private static boolean hasReachableNeighbour(int y, int x)
	{
		boolean reachable = false;
		if (y - 1 >= 0 && grid[y - 1][x] != 0 && grid[y - 1][x] != 103)
			reachable = true;
		if (y + 1 < BattleScreen.occupancyMap.length && grid[y + 1][x] != 0 && grid[y + 1][x] != 103)
			reachable = true;
		if (x - 1 >= 0 && grid[y][x - 1] != 0 && grid[y][x - 1] != 103)
			reachable = true;
		if (x + 1 < BattleScreen.occupancyMap[0].length && grid[y][x + 1] != 0 && grid[y][x + 1] != 103)
			reachable = true;
		return reachable;
	}

	// Moves from the destination to the neighbour with the lowest distance value.
	private static void stepToNearest(int y, int x)
	{
		int count = 0;
		int values[] = new int[4];
		if (y - 1 >= 0 && grid[y - 1][x] != 0 && grid[y - 1][x] != 103)
		{
			values[0] = grid[y - 1][x];
			count++;
		}
		if (y + 1 < BattleScreen.occupancyMap.length && grid[y + 1][x] != 0 && grid[y + 1][x] != 103)
		{
			values[count] = grid[y + 1][x];
			count++;
		}
		if (x - 1 >= 0 && grid[y][x - 1] != 0 && grid[y][x - 1] != 103)
		{
			values[count] = grid[y][x - 1];
			count++;
		}
		if (x + 1 < BattleScreen.occupancyMap[0].length && grid[y][x + 1] != 0 && grid[y][x + 1] != 103)
		{
			values[count] = grid[y][x + 1];
		}
		// Slots left at 0 are skipped when finding the lowest; ties go to the first direction in
		// the order up, down, left, right.
		int lowest = values[0];
		for (int l1 = 0; l1 < 4; l1++)
			if (lowest > values[l1] && values[l1] != 0)
				lowest = values[l1];

		distance = lowest;
		if (y - 1 >= 0 && grid[y - 1][x] == lowest)
		{
			row = y - 1;
			column = x;
		} else
		if (y + 1 < BattleScreen.occupancyMap.length && grid[y + 1][x] == lowest)
		{
			row = y + 1;
			column = x;
		} else
		if (x - 1 >= 0 && grid[y][x - 1] == lowest)
		{
			row = y;
			column = x - 1;
		} else
		{
			row = y;
			column = x + 1;
		}
		trace[traceLength][0] = row;
		trace[traceLength][1] = column;
		traceLength++;
	}

	// Follows decreasing distance values back towards the start.
	private static void traceBack(int y, int x, int value)
	{
		// Recursion stops at distance 1, a cell next to the start, so the start cell never enters
		// trace and the depth equals the distance.
		if (value == 1)
		{
			return;
		}
		if (y - 1 >= 0 && grid[y - 1][x] == value - 1)
		{
			row = y - 1;
			column = x;
		} else
		if (y + 1 < BattleScreen.occupancyMap.length && grid[y + 1][x] == value - 1)
		{
			row = y + 1;
			column = x;
		} else
		if (x - 1 >= 0 && grid[y][x - 1] == value - 1)
		{
			row = y;
			column = x - 1;
		} else
		{
			row = y;
			column = x + 1;
		}
		distance = value - 1;
		trace[traceLength][0] = row;
		trace[traceLength][1] = column;
		traceLength++;
		traceBack(row, column, distance);
	}
}
