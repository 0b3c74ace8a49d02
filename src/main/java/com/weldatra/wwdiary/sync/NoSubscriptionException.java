/*
 * An IOException subtype that adds no message, fields or constructors of its own.
 */
package com.weldatra.wwdiary.sync;

import java.io.IOException;

public class NoSubscriptionException extends IOException {
	private static final long serialVersionUID = -8817588938160269359L;
}
