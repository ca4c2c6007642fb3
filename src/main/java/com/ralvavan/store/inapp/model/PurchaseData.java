/*
 * Plain holder that adds the ids of what was bought and the store's payload to the transaction
 * fields it inherits, each as a string with a getter and setter.
 */
package com.ralvavan.store.inapp.model;

/**
 * A purchase waiting for validation: the transaction plus the request id, the issue, title and
 * subscription ids the purchase was made for and the developer payload the store sent back.
 */
public class PurchaseData extends TransactionData
{
	/**
	 * All five start null and stay null until set; nothing here checks them or how they relate.
	 */
	private String _requestId = null;
	private String _issueId = null;
	private String _titleId = null;
	private String _subscriptionId = null;
	private String _payload = null;

	public String getRequestId()
	{
		return _requestId;
	}

	public void setRequestId(String requestId)
	{
		this._requestId = requestId;
	}

	public String getIssueId()
	{
		return _issueId;
	}

	public void setIssueId(String issueId)
	{
		this._issueId = issueId;
	}

	public String getTitleId()
	{
		return _titleId;
	}

	public void setTitleId(String titleId)
	{
		this._titleId = titleId;
	}

	public String getSubscriptionId()
	{
		return _subscriptionId;
	}

	public void setSubscriptionId(String subscriptionId)
	{
		this._subscriptionId = subscriptionId;
	}

	public String getPayload()
	{
		return _payload;
	}

	public void setPayload(String payload)
	{
		this._payload = payload;
	}
}
