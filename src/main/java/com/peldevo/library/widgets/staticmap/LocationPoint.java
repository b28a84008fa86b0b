package com.peldevo.library.widgets.staticmap;

import java.io.Serializable;

/**
 * A point on a static map, kept in serialized map bounds.
 */
public class LocationPoint implements Serializable {

	/**
	 * A fixed id keeps stored points readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;
}
