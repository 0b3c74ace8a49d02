/*
 * An IOException that carries, along with its message, a remote id string that the constructor
 * sets and getRemoteId returns.
 */
package com.weldatra.wwdiary.sync;

import java.io.IOException;

public class ClientIDMismatchException extends IOException {

	private static final long serialVersionUID = -7406190015811191804L;

	private String remoteId;

	public ClientIDMismatchException(String msg, String remoteId) {
		super(msg);
		this.remoteId = remoteId;
	}
	
	public String getRemoteId() {
		return remoteId;
	}
}
