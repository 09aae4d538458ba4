package com.meltano.msc.mobilechinacreator.uitls.tree;

import com.meltano.msc.mobilechinacreator.R;
import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the tree: its id, its parent's id, its label and the contact it was made from.
 */
public class Node {
	private String id;
	private String pId;
	private String name;
	private Contact contact;
	private Node parent;
	private List<Node> children = new ArrayList<Node>();
	private boolean isExpand = false;

	public Node(String id, String pId, String name, Contact contact) {
		this.id = id;
		this.pId = pId;
		this.name = name;
		this.contact = contact;
	}

	public String getId() { return id; }
	public String getpId() { return pId; }
	public String getName() { return name == null ? "" : name; }
	public Contact getContact() { return contact; }
	public Node getParent() { return parent; }
	public void setParent(Node parent) { this.parent = parent; }
	public List<Node> getChildren() { return children; }
	public boolean isRoot() { return parent == null; }
	public boolean isLeaf() { return children.isEmpty(); }
	public boolean isExpand() { return isExpand; }

	/** Closing a node closes its whole branch. */
	public void setExpand(boolean isExpand) {
		this.isExpand = isExpand;
		if (!isExpand) {
			for (Node child : children) {
				child.setExpand(false);
			}
		}
	}

	public int getLevel() { return parent == null ? 0 : parent.getLevel() + 1; }

	/** -1 (no icon) for a leaf, else the open or closed arrow. */
	public int getIcon() {
		if (isLeaf()) {
			return -1;
		}
		return isExpand ? R.drawable.expanded : R.drawable.unexpand;
	}
}
