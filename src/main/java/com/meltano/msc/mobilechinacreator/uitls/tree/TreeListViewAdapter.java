/*
 * Turns a flat list of beans into an expandable tree shown in a ListView. The constructor reads
 * each bean's annotated fields by reflection, links each node to its parent, sets its starting
 * open state and lays the nodes out depth first in mAllNodes. mNodes holds only the rows visible
 * now, and the adapter methods serve those rows. A click toggles a node and rebuilds mNodes from
 * mAllNodes, and subclasses draw each row through getConvertView.
 */
package com.meltano.msc.mobilechinacreator.uitls.tree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.meltano.msc.mobilechinacreator.uitls.ormLite.Contact;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ListView adapter that shows the beans as a tree: each bean's @TreeNodeId, @TreeNodePid and
 * @TreeNodeLabel fields give its node, a node whose parent id matches no bean is a root, nodes up
 * to defaultExpandLevel start open, and a click on an inner node opens or closes it.
 */
public abstract class TreeListViewAdapter<T> extends BaseAdapter {
	protected Context mContext;
	protected LayoutInflater mInflater;
	/**
	 * After construction this holds the nodes in depth-first order, with each parent before its
	 * whole subtree, and filterVisible depends on that order.
	 */
	protected List<Node> mAllNodes = new ArrayList<Node>();
	protected List<Node> mNodes = new ArrayList<Node>();

	public TreeListViewAdapter(ListView mTree, Context context, List<T> datas, int defaultExpandLevel)
			throws IllegalArgumentException, IllegalAccessException {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		Map<String, Node> byId = new HashMap<String, Node>();
		for (T t : datas) {
			String id = null, pId = null, label = null;
			for (Field f : t.getClass().getDeclaredFields()) {
				f.setAccessible(true);
				if (f.getAnnotation(TreeNodeId.class) != null) id = (String) f.get(t);
				if (f.getAnnotation(TreeNodePid.class) != null) pId = (String) f.get(t);
				if (f.getAnnotation(TreeNodeLabel.class) != null) label = (String) f.get(t);
			}
			Node node = new Node(id, pId, label, t instanceof Contact ? (Contact) t : null);
			mAllNodes.add(node);
			// A bean without an id is still shown but cannot be anyone's parent; when an id
			// repeats, the later bean wins the lookup.
			if (id != null) byId.put(id, node);
		}
		List<Node> roots = new ArrayList<Node>();
		for (Node node : mAllNodes) {
			Node parent = node.getpId() == null ? null : byId.get(node.getpId());
			// A node whose parent id is its own id becomes a root rather than its own child.
			if (parent != null && parent != node) {
				node.setParent(parent);
				parent.getChildren().add(node);
			} else {
				roots.add(node);
			}
		}
		for (Node node : mAllNodes) {
			// With defaultExpandLevel 1, the roots (level 0) start open and every deeper node
			// starts closed, so the roots and their direct children are shown.
			node.setExpand(node.getLevel() < defaultExpandLevel);
		}
		mAllNodes = new ArrayList<Node>();
		for (Node root : roots) addSorted(root);
		filterVisible();
		mTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				expandOrCollapse(position);
			}
		});
	}

	private void addSorted(Node node) {
		mAllNodes.add(node);
		for (Node child : node.getChildren()) addSorted(child);
	}

	private void filterVisible() {
		mNodes.clear();
		for (Node node : mAllNodes) {
			Node p = node.getParent();
			// One pass is enough because a parent is always checked before its children: a node is
			// shown only if its parent is open and already shown.
			if (p == null || (p.isExpand() && mNodes.contains(p))) mNodes.add(node);
		}
	}

	public void expandOrCollapse(int position) {
		Node node = mNodes.get(position);
		if (!node.isLeaf()) {
			node.setExpand(!node.isExpand());
			filterVisible();
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() { return mNodes.size(); }

	@Override
	public Object getItem(int position) { return mNodes.get(position); }

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Node node = mNodes.get(position);
		convertView = getConvertView(node, position, convertView, parent);
		// Indents by depth, so a level-2 node gets 60 pixels of left padding.
		convertView.setPadding(node.getLevel() * 30, 3, 3, 3);
		return convertView;
	}

	public abstract View getConvertView(Node node, int position, View convertView, ViewGroup parent);
}
