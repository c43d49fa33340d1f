package com.sydedex.mapapi.core;

import java.util.ArrayList;

/**
 * The list the map layers keep their tiles in.
 */
public class ItemList<T> extends ArrayList<T> {
}
