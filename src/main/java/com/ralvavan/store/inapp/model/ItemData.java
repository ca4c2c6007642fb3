/*
 * Holds the details of one store item, keyed by its SKU, as plain strings. The SKU-only
 * constructor leaves every other field null until the setters fill them in. toString reports which
 * of title, description, price and icon URL are set, not their values.
 */
package com.ralvavan.store.inapp.model;

public class ItemData
{
	private String	_sku;
	private String	_title;
	private String	_description;
	private String	_price;
	private String	_iconUrl;
	private String	_type;

	/**
	 * Only the SKU is set here, so until setters run, toString prints "(none)" for the content
	 * part.
	 */
	public ItemData(String sku)
	{
		_sku = sku;
	}

	public ItemData(String sku, String title, String description, String price, String iconUrl, String type)
	{
		_sku = sku;
		_title = title;
		_description = description;
		_price = price;
		_iconUrl = iconUrl;
		_type = type;
	}

	public String getTitle()
	{
		return _title;
	}

	public void setTitle(String title)
	{
		this._title = title;
	}

	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String description)
	{
		this._description = description;
	}

	public String getPrice()
	{
		return _price;
	}

	public void setPrice(String price)
	{
		this._price = price;
	}

	public String getSku()
	{
		return _sku;
	}

	public void setSku(String sku)
	{
		this._sku = sku;
	}

	public String getIconUrl()
	{
		return _iconUrl;
	}

	public void setIconUrl(String iconUrl)
	{
		this._iconUrl = iconUrl;
	}

	public String getType()
	{
		return _type;
	}

	public void setType(String type)
	{
		this._type = type;
	}

	@Override
	public String toString()
	{
		// The flag puts "-" only between two present markers, never before the first one. The icon
		// URL step does not set the flag because it is always last.
		boolean needSeparator = false;
		StringBuilder contentBuilder = new StringBuilder();
		if (_title != null)
		{
			contentBuilder.append("titleOK");
			needSeparator = true;
		}
		if (_description != null)
		{
			if (needSeparator)
			{
				contentBuilder.append("-");
			}
			contentBuilder.append("descriptionOK");
			needSeparator = true;
		}
		if (_price != null)
		{
			if (needSeparator)
			{
				contentBuilder.append("-");
			}
			contentBuilder.append("priceOK");
			needSeparator = true;
		}
		if (_iconUrl != null)
		{
			if (needSeparator)
			{
				contentBuilder.append("-");
			}
			contentBuilder.append("iconUrlOK");
		}

		// Type is printed only when it is non-null. For example, SKU "a" with only title and price
		// set gives "[ItemData a (titleOK-priceOK)]"; with type "x" it gives "[ItemData (x) a
		// (titleOK-priceOK)]".
		return new StringBuilder("[ItemData ").append(_type != null ? "(" + _type + ") " : "").append(_sku).append(" ").append(
				"(").append(contentBuilder.toString().contentEquals("") ? "none" : contentBuilder.toString()).append(")]")
				.toString();
	}

}
