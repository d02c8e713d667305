/*
 * Sorts pac arrays in place into case-insensitive label order with an exchange sort that takes
 * quadratic time; the second method repeats the same logic for SettingsV2.pac.
 */
package com.alrera.launcherpro;

public class SortApps {
	public static void sortStringExchange(pac[] pacsToSort){
		for (int i = 0; i < pacsToSort.length - 1; i++){
		    for (int j = i + 1; j < pacsToSort.length; j++){
		         // A swap happens only when the earlier label sorts strictly after the later one,
		         // so each pass leaves the smallest remaining label at index i.
		         if (pacsToSort[i].label.compareToIgnoreCase(pacsToSort[j].label) > 0) {
		              final pac temp = pacsToSort[i];
		              pacsToSort[i] = pacsToSort[j];
		              pacsToSort[j] = temp;
		         }
		    }
		}
	}
	
	public static void sortStringExchangeForSettings(SettingsV2.pac[] pacsToSort){
		// Arrays of length zero or one skip the outer loop and stay unchanged.
		for (int i = 0; i < pacsToSort.length - 1; i++){
		    for (int j = i + 1; j < pacsToSort.length; j++){
		         if (pacsToSort[i].label.compareToIgnoreCase(pacsToSort[j].label) > 0) {
		              final SettingsV2.pac temp = pacsToSort[i];
		              pacsToSort[i] = pacsToSort[j];
		              pacsToSort[j] = temp;
		         }
		    }
		}
	}
}
