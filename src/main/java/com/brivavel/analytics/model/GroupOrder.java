package com.brivavel.analytics.model;

import com.brivavel.analytics.aql.AQL;
import com.brivavel.analytics.aql.statement.Group;
import com.brivavel.util.Pair;
import com.brivavel.util.ParseUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The group clauses of a query, repackaged into table order, together with the way back to the
 * order the user wrote them in.
 */
public class GroupOrder {
	/** Indexed by table dimension: the group on that dimension, or null if it is not grouped. */
	public final Group[] groupsArray;
	/** The table dimension index of each group clause, in the user's order. */
	public final int[] userOrder;
	/** ordering[dim] holds the positions in the user's order that dimension dim fills, or null. */
	final int[][] ordering;

	GroupOrder(DataDef types, List<Group> groups) {
		groupsArray = new Group[types.length];
		userOrder = new int[groups.size()];
		List<List<Integer>> targets = new ArrayList<List<Integer>>();
		for (int i = 0; i < types.length; i++)
			targets.add(new ArrayList<Integer>());
		for (int k = 0; k < userOrder.length; k++) {
			Group group = groups.get(k);
			int dimIndex = types.indexOf(group.columnName);
			userOrder[k] = dimIndex;
			// A dimension grouped twice keeps its first group.
			if (groupsArray[dimIndex] == null)
				groupsArray[dimIndex] = group;
			targets.get(dimIndex).add(k);
		}
		ordering = new int[types.length][];
		for (int i = 0; i < types.length; i++) {
			List<Integer> t = targets.get(i);
			if (!t.isEmpty()) {
				ordering[i] = new int[t.size()];
				for (int j = 0; j < ordering[i].length; j++)
					ordering[i][j] = t.get(j);
			}
		}
	}

	/** The number of group clauses. */
	public int size() {
		return userOrder.length;
	}

	public boolean isEmpty() {
		return userOrder.length == 0;
	}

	/**
	 * Rows arrive sorted in table order. This is the length of the longest start of the user's
	 * order that names the grouped dimensions in that same order, so rows are already sorted on it.
	 */
	public int userOrderPrefixLength() {
		int[] sorted = userOrder.clone();
		Arrays.sort(sorted);
		int k = 0;
		for (int i = 0; i < sorted.length; i++) {
			if (i > 0 && sorted[i] == sorted[i - 1])
				continue;
			if (k >= userOrder.length || userOrder[k] != sorted[i])
				break;
			k++;
		}
		return k;
	}

	/**
	 * Turns a REST group such as "time(hour)" into AQL: the name as an identifier, then the
	 * parameters as given.
	 */
	public static String asAQLGroup(String restGroup) {
		Pair<String, String> nameParams = ParseUtils.nameParams(restGroup);
		if (nameParams == null)
			return null;
		String name = AQL.asIdentifierString(nameParams.getKey());
		if (nameParams.getValue() == null)
			return name;
		return name + "(" + nameParams.getValue() + ")";
	}

	private static boolean matches(Group group, String name) {
		return group.columnName.equalsIgnoreCase(name) || group.toAQLString().equalsIgnoreCase(name);
	}

	/** The position in the user's list of the group on the named column, or -1. */
	public static int indexOf(Collection<Group> groups, String name) {
		int index = 0;
		for (Group group : groups) {
			if (matches(group, name))
				return index;
			index++;
		}
		return -1;
	}

	/** The table index of the group on the named column, or -1. */
	public static int tableIndexOf(Group[] groupsArray, String name) {
		for (int i = 0; i < groupsArray.length; i++) {
			if (groupsArray[i] != null && matches(groupsArray[i], name))
				return i;
		}
		return -1;
	}

	@Override
	public String toString() {
		return "GroupOrder(groups=" + Arrays.toString(groupsArray) + ", userOrder=" + Arrays.toString(userOrder) + ")";
	}
}
