/*
 * Singly linked list of Node that appends at the tail.
 */
package ui.game;

public final class NodeList
{

	public Node head;
	public Node tail;
	public int size;

	public NodeList()
	{
		head = null;
		tail = null;
		// size counts appended nodes minus one, so one node gives 0.
		size = -1;
	}

	public final void append(Node node)
	{
		if (head == null)
			head = tail = node;
		else
		{
			tail.next = node;
			tail = tail.next;
		}
		size++;
	}

	public final void clear()
	{
		head.next = null;
		tail = null;
		head = null;
		size = -1;
	}
}
