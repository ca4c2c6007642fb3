/*
 * Mutable holder for one purchase transaction: receipt JSON, signature, API version, a free caller
 * tag and a sandbox flag. Every field starts null or false and changes only through its setter.
 */
package com.ralvavan.store.inapp.model;

/**
 * Transaction data
 */
public class TransactionData
{

	/**
	 * Receipe Json
	 */
	private String		_receipJson	= null;

	/**
	 * Signature
	 */
	private String		_signature	= null;

	/**
	 * API Version
	 */
	private String		_apiVersion	= null;

	/**
	 * Object tag
	 */
	private Object		_tag		= null;

	/**
	 * Is sandbox mode or not
	 */
	private boolean	_isSandboxMode	= false;

	public String getReceipJson()
	{
		return _receipJson;
	}

	public void setReceipJson(String receipJson)
	{
		this._receipJson = receipJson;
	}

	public String getSignature()
	{
		return _signature;
	}

	public void setSignature(String signature)
	{
		this._signature = signature;
	}

	public String getApiVersion()
	{
		return _apiVersion;
	}

	public void setApiVersion(String apiVersion)
	{
		this._apiVersion = apiVersion;
	}

	public Object getTag()
	{
		return _tag;
	}

	/**
	 * The tag is stored and returned untouched; this class never reads it itself.
	 */
	public void setTag(Object tag)
	{
		this._tag = tag;
	}

	public boolean isSandboxMode()
	{
		return _isSandboxMode;
	}

	public void setIsSandboxMode(boolean isSandboxMode)
	{
		this._isSandboxMode = isSandboxMode;
	}

}
