/*
 * ImageMode subtype with no added fields or behaviour.
 */
package com.qihoo.gallery.data.Model;

public class ResidualMode extends ImageMode {

	public ResidualMode() {
		super();
	}
}
