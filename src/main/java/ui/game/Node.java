/*
 * Holds next and parent links used to chain nodes together.
 */
package ui.game;

public class Node
{

	public Node next;
	public Node parent;

	public Node()
	{
		next = null;
		parent = null;
	}
}
