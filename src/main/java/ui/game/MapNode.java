/*
 * Node holding an x, y position and a cost, set by the constructor.
 */
package ui.game;

final class MapNode extends Node
{

	int x;
	int y;
	int cost;

	MapNode(int i, int j, int k)
	{
		x = 0;
		y = 0;
		cost = 0;
		x = i;
		y = j;
		cost = k;
	}
}
