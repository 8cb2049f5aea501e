package com.brivavel.util;

/**
 * Sorts by index so parallel data can be reordered without moving it.
 */
public class QuickSort {
	
	/**
	 * Outputs an index into 'values' of the elements sorted in descending order of value 
	 */
	public static int[] sort(int[] values) {
		// result[k] is the index of the k-th largest value. [3,9,5] gives [1,2,0], and an empty
		// array gives an empty result.
		int[] result = new int[values.length];
		for (int i=0; i<result.length; i++)
			result[i] = i;
		// The sort runs on a copy so the caller's values stay unchanged. Equal values may come out
		// in any order.
		int[] aCopy = values.clone();
		sort(result,aCopy,0,values.length-1);
		return result;
	}
	
	/** sorts 'arr' in descending order between loIndex and hiIndex,
	 *  permuting 'index' alongside it
	 */
	private static void sort(int[] index, int[] arr, final int loIndex, final int hiIndex) {
		int loI = loIndex;
		int hiI = hiIndex;
		if (hiIndex>loIndex) {
			final double mid = arr[(loIndex+hiIndex)/2];
			while (loI<=hiI) {
				//note that we sort in descending order, so we're actually looking for the first number that is *less* than mid. 
				while (loI<hiIndex && arr[loI]>mid)
					loI++;
				while (hiI>loIndex && arr[hiI]<mid)
					hiI--;
				if (loI<=hiI) {
					swap(index,arr,loI,hiI);
					loI++;
					hiI--;
				}
			}
			if (loIndex<hiI)
				sort(index,arr,loIndex,hiI);
			if (loI<hiIndex)
				sort(index,arr,loI,hiIndex);
		}
	}

	/** swap the elements at positions 'fromIndex' and 'toIndex' in parallel arrays 'loc' and 'values' */
	private static void swap(int[] loc,int[] values,int fromIndex,int toIndex) {
		int fromLoc = loc[fromIndex];
		int fromValue=values[fromIndex];
		loc[fromIndex]=loc[toIndex];
		values[fromIndex]=values[toIndex];
		loc[toIndex]=fromLoc;
		values[toIndex]=fromValue;
	}
	
}
