package ui.game;

/**
 * Holds three integers, set in order from the constructor arguments.
 */
final class ValueNode extends Node
{

	int first;
	int second;
	int third;

	ValueNode(int i, int j, int k)
	{
		first = 0;
		second = 0;
		third = 0;
		first = i;
		second = j;
		third = k;
	}
}
