// Stand-in for the Smaato SDK's ad settings: the ids are taken and not used.
package com.smaato.soma;

public class AdSettings {
	public void setPublisherId(long publisherId) {
	}

	public void setAdspaceId(long adspaceId) {
	}
}
