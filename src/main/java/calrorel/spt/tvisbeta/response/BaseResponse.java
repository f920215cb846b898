/*
 * Serializable base for responses, carrying only a success flag that defaults to false.
 */
package calrorel.spt.tvisbeta.response;

import java.io.Serializable;

public class BaseResponse implements Serializable {

	private static final long serialVersionUID = 1L;
	protected boolean isOK;

	public boolean isOK() {
		return isOK;
	}

	public void setOK(boolean isOK) {
		this.isOK = isOK;
	}
}
