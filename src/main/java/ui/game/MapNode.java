package ui.game;

/**
 * Holds three integers, set in order from the constructor arguments.
 */
final class MapNode extends Node
{

	int first;
	int second;
	int third;

	MapNode(int i, int j, int k)
	{
		first = 0;
		second = 0;
		third = 0;
		first = i;
		second = j;
		third = k;
	}
}
