package com.valderix.getters_and_setters;

/**
 * Only the element type of the unused field FragmentWorkOrders.ada.
 */
public class AdapterWorkOrders2 {
}
