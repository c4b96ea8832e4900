package ui.game;

/**
 * A link cell for NodeList. Both links are null until it is appended.
 */
public class Node
{

	public Node next;
	public Node previous;

	public Node()
	{
		next = null;
		previous = null;
	}
}
