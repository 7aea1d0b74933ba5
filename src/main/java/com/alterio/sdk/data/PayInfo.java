/*
 * Plain holder for one payment channel: its id, display name and enabled flag, each set one at a
 * time through a setter.
 */
package com.alterio.sdk.data;

/**
 * One payment channel of the channel list.
 */
public class PayInfo {
	private String payChannelId;
	private String payChannelName;
	private boolean payChannelEnable;

	public void setPayChannelId(String payChannelId) {
		this.payChannelId = payChannelId;
	}

	public String getPayChannelName() {
		return payChannelName;
	}

	public void setPayChannelName(String payChannelName) {
		this.payChannelName = payChannelName;
	}

	public boolean isPayChannelEnable() {
		return payChannelEnable;
	}

	public void setPayChannelEnable(boolean payChannelEnable) {
		this.payChannelEnable = payChannelEnable;
	}
}
