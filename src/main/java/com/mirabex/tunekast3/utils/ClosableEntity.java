/*
 * Lets HandlerWrapper drop posted work once its owner reports closed.
 */
package com.mirabex.tunekast3.utils;

public interface ClosableEntity {
	boolean isClosed();
}
