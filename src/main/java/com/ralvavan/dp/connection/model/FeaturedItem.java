package com.ralvavan.dp.connection.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * POJO representing a featuredData.
 * A featured item can be parsed from an image, media, issue or title data
 *
 */
public class FeaturedItem
{
	// INNER CLASS
	
	/**
	 * Enumeration representing the possibility of a featured item link data.
	 */
	public enum FeaturedItemLinkType
	{
		unknown,
		url,
		video,
		title,
		issue,
		custom,
		ave,
		none
	}
	
	/**
	 * Enumeration representing the possibility of a featured item media data.
	 */
	public enum FeaturedItemMediaType
	{
		unknown,
		video,
		none
	}

	
	// CLASS MEMBERS
	
	private static String LOG_TAG = FeaturedItem.class.getSimpleName();

	
	// JSON data keys
	private static String ID_KEY = "id";
	private static String PUBLIC_ID_KEY = "publicIdentifier";
	private static String START_DATE_KEY = "startDate";
	private static String END_DATE_KEY = "endDate";
	private static String INDEX_KEY = "index";
	private static String ENABLE_KEY = "enable";
	private static String TYPE_KEY = "type";
	private static String ITEM_ID_KEY = "itemId";
	private static String IMAGES_KEY = "images";
	private static String SRC_KEY = "src";
	private static String RES_PHONE_LD = "phone-LD";
	private static String RES_PHONE_HD = "phone-HD";
	private static String RES_TABLET_LD = "tablet-LD";
	private static String RES_TABLET_HD = "tablet-HD";
	private static String MEDIA_KEY = "media";
	private static String MEDIA_TYPE_VIDEO = "video";
	private static String LINK_KEY = "link";
	private static String LINK_TYPE_URL = "url";
	private static String LINK_TYPE_VIDEO = "video";
	private static String LINK_TYPE_TITLE = "title";
	private static String LINK_TYPE_ISSUE = "issue";
	private static String LINK_TYPE_CUSTOM = "custom";
	private static String LINK_TYPE_AVE = "ave";
	private static String LINK_TYPE_NONE = "none";
	
	/**
	 * Interface used to manage featuredItem visible events.
	 */
	public interface FeaturedItemListener
	{
		/**
		 * callBack on visible changed
		 * @param isVisible the new visibility
		 */
		void onFeaturedItemVisible(boolean isVisible);
	}
	
	/**
	 * Featured item ID (dashboard value)
	 */
	private String _id;
	
	/**
	 * Featured item public identifier (dashboard value)
	 */
	private String _publicIdentifier;
	
	/**
	 * Featured item start date
	 */
	private Date _startDate;
	
	/**
	 * Featured item end date
	 */
	private Date _endDate;
	
	/**
	 * Featured item index (dashboard value)
	 */
	private int _index;
	
	/**
	 * Featured item link type
	 */
	private FeaturedItemLinkType _linkType;

	/**
	 * Featured item link source
	 */
	private String _linkSrc;
	
	/**
	 * Featured item media type
	 */
	private FeaturedItemMediaType _mediaType;
	
	/**
	 * Featured item media source
	 */
	private String _mediaSrc;
	
	/**
	 * Featured item item id
	 */
	private String _itemId;
	
	/**
	 * Is enabled ?
	 */
	private boolean _isEnabled;
	
	/**
	 * Featured item image source used (dashboard value)
	 */
	private String _imageSource;

	/**
	 * Featured item image source for phone low definition (dashboard value)
	 */
	private String _imagePhoneLdSource;

	/**
	 * Featured item image source for phone high definition (dashboard value)
	 */
	private String _imagePhoneHdSource;

	/**
	 * Featured item image source for tablet low definition (dashboard value)
	 */
	private String _imageTabletLdSource;

	/**
	 * Featured item image source for tablet high definition (dashboard value)
	 */
	private String _imageTabletHdSource;

	/**
	 * Featured Item listener to use with Featured Item
	 */
	private FeaturedItemListener _featuredItemListener;

    /**
	 * Featured item dashboard informations
	 */
	private Map<String, Object> _infos;
	
	/**
	 * Flag indicate if the Featured Item is visible or not
	 */
	private boolean _isVisible;
	

	// PUBLIC METHODS

	/**
	 * Default constructor
	 * @param infos informations retrieved on Dashboard API call
     * @param context Context used to determine if device is a smartphone or a tablet
	 */
	public FeaturedItem(Context context, Map<String, Object> infos)
	{
		super();
		
		_infos = infos;

		// With null infos every field keeps its Java default, so the link and media types stay
		// null rather than none and the index is 0.
		if (_infos != null)
		{
	
			// A key that is present with a null value is stored as the text "null", because
			// String.valueOf turns null into that string.
			if (_infos.containsKey(ID_KEY))
				_id = String.valueOf(_infos.get(ID_KEY));
			
			if (_infos.containsKey(PUBLIC_ID_KEY))
				_publicIdentifier = String.valueOf(_infos.get(PUBLIC_ID_KEY));
		
			// Only the text "true", in any letter case, enables the item; any other value gives
			// false.
			if (_infos.containsKey(ENABLE_KEY))
				_isEnabled = Boolean.valueOf(String.valueOf(_infos.get(ENABLE_KEY)));
			
			if (_infos.containsKey(ITEM_ID_KEY))
				_itemId = String.valueOf(_infos.get(ITEM_ID_KEY));

			// The index defaults to 0 when the key is absent or its text is not a whole number.
			// For example, "3" gives 3, but "3.0" gives 0.
			_index = 0;
			if (_infos.containsKey(INDEX_KEY))
			{
				try
				{
					_index = Integer.valueOf(String.valueOf(_infos.get(INDEX_KEY)));
				}
				catch (Exception e)
				{
					_index = 0;
				}
			}
			
			Map<String, Object> link = null;
			// The cast only checks that the value is a Map; its key and value types are not
			// verified here. A non-map value is logged and treated as no link.
			try
			{
				if (_infos.containsKey(LINK_KEY))
					link = (Map<String, Object>) _infos.get(LINK_KEY);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "error on link parse (" + _infos.get(LINK_KEY) + ") : " + e.getMessage());
			}

			// A link map without a type leaves the link type null, not none. Only a missing or
			// non-map link gives none.
			if (link != null)
			{
				if (link.get(TYPE_KEY) != null)
					_linkType = determineLinkType(link.get(TYPE_KEY).toString());
				if (link.get(SRC_KEY) != null)
					_linkSrc = link.get(SRC_KEY).toString();
			}
			else
				_linkType = FeaturedItemLinkType.none;
		
			Map<String, String> media = null;
			try
			{
				if (_infos.containsKey(MEDIA_KEY))
					media = (Map<String, String>) _infos.get(MEDIA_KEY);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "error on media parse (" + _infos.get(MEDIA_KEY) + ") : " + e.getMessage());
			}

			// Media follows the same rules as the link: no media map gives none, and a map without
			// a type key leaves the media type null.
			if (media != null)
			{
				if (media.containsKey(TYPE_KEY))
					_mediaType = determineMediaType(media.get(TYPE_KEY));
				if (media.containsKey(SRC_KEY))
					_mediaSrc = media.get(SRC_KEY);
			}
			else
				_mediaType = FeaturedItemMediaType.none;

			List<Map<String, String>> images = null;
			try
			{
				if (_infos.containsKey(IMAGES_KEY))
					images = (List<Map<String, String>>) _infos.get(IMAGES_KEY);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "error on images parse (" + _infos.get(IMAGES_KEY) + ") : " + e.getMessage());
			}
					
			// Each entry is matched by its exact type text, and other types are ignored. A later
			// entry with the same type overwrites an earlier one. An entry without src sets that
			// slot to null. Elements that are not maps, and types that are not text, are ignored.
			if (images != null && images.size() > 0)
			{
				for (Object element : images)
				{
					if (element instanceof Map)
					{
						Map<String, String> image = (Map<String, String>) element;
						String imageSrc = null;
						if (image.containsKey(SRC_KEY))
							imageSrc = image.get(SRC_KEY);
						
						if (((Map<String, Object>) element).get(TYPE_KEY) instanceof String)
						{
							if (image.get(TYPE_KEY).contentEquals(RES_PHONE_LD))
								_imagePhoneLdSource = imageSrc;
							if (image.get(TYPE_KEY).contentEquals(RES_PHONE_HD))
								_imagePhoneHdSource = imageSrc;
							if (image.get(TYPE_KEY).contentEquals(RES_TABLET_LD))
								_imageTabletLdSource = imageSrc;
							if (image.get(TYPE_KEY).contentEquals(RES_TABLET_HD))
								_imageTabletHdSource = imageSrc;
						}
					}		
				}
			}
		        
	        // Set image source for default filter 
			int currentDensity = DeviceUtils.getDensity(context);
			DeviceUtils.DeviceType deviceType = DeviceUtils.getDeviceType(context);
			
			// Candidates are passed in preference order: the device's own class and density first,
			// then its other density, then the other device class. A phone at 320 lists phone-HD,
			// phone-LD, tablet-LD, tablet-HD. Every device type other than PHONE takes the tablet
			// branch.
			if (deviceType == DeviceUtils.DeviceType.PHONE)
	        {
	        	if (currentDensity >= DisplayMetrics.DENSITY_HIGH) // HDPI : 240 dpi or more
	        		_imageSource = StringUtils.firstNonNullOrEmpty(_imagePhoneHdSource, _imagePhoneLdSource, _imageTabletLdSource, _imageTabletHdSource);
	        	else // MDPI : Less than 240 dpi
	        		_imageSource = StringUtils.firstNonNullOrEmpty(_imagePhoneLdSource, _imagePhoneHdSource, _imageTabletLdSource, _imageTabletHdSource);
	        }
	        else // Tablet case
	        {
	        	if (currentDensity >= DisplayMetrics.DENSITY_HIGH) // HDPI : 240 dpi or more
	        		_imageSource = StringUtils.firstNonNullOrEmpty(_imageTabletHdSource, _imageTabletLdSource, _imagePhoneHdSource, _imagePhoneLdSource);
	        	else // MDPI : Less than 240 dpi
	        		_imageSource = StringUtils.firstNonNullOrEmpty(_imageTabletLdSource, _imageTabletHdSource, _imagePhoneHdSource, _imagePhoneLdSource);
	        }
			
			// The value is read as milliseconds since the epoch, not seconds as in IssueInfo. -1
			// marks the date as absent, so a missing key, unparseable text or a stored -1 all
			// leave the date null.
			long startValue = -1;
			if (_infos.containsKey(START_DATE_KEY))
			{
                try
				{
	                startValue = Long.valueOf(String.valueOf(_infos.get(START_DATE_KEY)));
				}
				catch(Exception e)
				{}
			}
            if (startValue != -1)
                _startDate = new Date(startValue);

			// The end date is parsed the same way as the start date. No order between start and
			// end is checked.
			long endValue = -1;
			if (_infos.containsKey(END_DATE_KEY))
			{
                try
				{
	                endValue = Long.valueOf(String.valueOf(_infos.get(END_DATE_KEY)));
				}
				catch(Exception e)
				{}
			}
            if (endValue != -1)
                _endDate = new Date(endValue);
		}
	}
	
	/**
     * Getter of the infos
     * @return infos information retrieved on Dashboard API call
     */
	public Map<String, Object> getInfos()
	{
		return _infos;
	}
	
	/**
	 * Featured item ID (dashboard information)
	 * @return id
	 */
	public String getId() 
	{
		return _id;
	}
	
	/**
	 * Featured item public identifier (dashboard information)
	 * @return publicIdentifier
	 */
	public String getPublicIdentifier()
	{
		return _publicIdentifier;
	}

	/**
	 * Featured item start date
	 * @return start date
	 */
	public Date getStartDate()
	{
		return _startDate;
	}

	/**
	 * Featured item end date
	 * @return end date
	 */
	public Date getEndDate()
	{
		return _endDate;
	}

	/**
	 * Set the Featured Item index
	 * @param index the index to set
	 */
	public void setIndex(int index)
	{
		_index = index;
	}
	
	/**
	 * Featured item index (dashboard information)
	 * @return index
	 */
	public int getIndex() 
	{
		return _index;
	}

	/**
	 * Set the link type
	 * @param linkType the linkType to set
	 */
	public void setLinkType(FeaturedItemLinkType linkType)
	{
		_linkType = linkType;
	}

	/**
	 * Get the Link Type
	 * @return the linkType
	 */
	public FeaturedItemLinkType getLinkType()
	{
		return _linkType;
	}

	/**
	 * Get Link source associate to the FeaturedItem link type
	 * @return LinkSource as String
	 */
	public String getLinkSource()
	{
		return _linkSrc;
	}
	/**
	 * Set the Media type
	 * @param mediatype the mediatype to set
	 */
	public void setMediaType(FeaturedItemMediaType mediatype)
	{
		_mediaType = mediatype;
	}

	/**
	 * Get the Media Type
	 * @return the mediaType
	 */
	public FeaturedItemMediaType getMediaType()
	{
		return _mediaType;
	}

	/**
	 * Get Media source associate to the FeaturedItem media type
	 * @return MediaSource as String
	 */
	public String getMediaSrc()
	{
		return _mediaSrc;
	}

	/**
	 * Featured item item id (dashboard information)
	 * @return item
	 */
	public String getItemId() 
	{
		return _itemId;
	}
	
	/**
	 * Set the enable flag
	 * @param isEnabled the is Enabled to set
	 */
	public void setEnabled(boolean isEnabled)
	{
		_isEnabled = isEnabled;
	}

	/**
	 * Featured item is Enabled (dashboard information)
	 * @return enabled flag
	 */
	public boolean isEnabled() 
	{
		return _isEnabled;
	}

	/**
	 * Select the Featured Item displayed image from an image source

	 * @param imageSource the image source to set
	 */
	public void setImageSource(String imageSource)
	{
		_imageSource = imageSource;
	}

	/**
	 * Get the Featured Item displayed Image Source
	 * @return the image source
	 */
	public String getImageSource()
	{
		return _imageSource;
	}

	/**
	 * Featured item image source for phone low definition (dashboard information)
	 * @return image src from dashboard
	 */
	public String getPhoneLdImageSource() 
	{
		return _imagePhoneLdSource;
	}

	/**
	 * Featured item image source for phone high definition (dashboard information)
	 * @return image src from dashboard
	 */
	public String getPhoneHdImageSource() 
	{
		return _imagePhoneHdSource;
	}

	/**
	 * Featured item image source for tablet low definition (dashboard information)
	 * @return image src from dashboard
	 */
	public String getTabletLdImageSource() 
	{
		return _imageTabletLdSource;
	}

	/**
	 * Featured item image source for tablet high definition (dashboard information)
	 * @return image src from dashboard
	 */
	public String getTabletHdImageSource() 
	{
		return _imageTabletHdSource;
	}

	/**
	 * Set the featuredItemlistener
	 * @param featuredItemListener the featuredItemListener to set
	 */
	public void setFeaturedItemListener(FeaturedItemListener featuredItemListener)
	{
		_featuredItemListener = featuredItemListener;
	}

    /**
     * Set Feature Item visible or not
     * @param isVisible the new visibility
     */
    public void setIsVisible(boolean isVisible)
    {
        // The listener is notified on every call, even when the visibility does not change.
        _isVisible = isVisible;
        performIsVisible();
    }

    /**
     * Is Feature Item visible ?
     * @return isVisible
     */
    public boolean isVisible()
    {
        return _isVisible;
    }


    // PRIVATE METHODS

    private void performIsVisible()
    {
        // Without a listener the new value is only stored.
        if(_featuredItemListener != null)
            _featuredItemListener.onFeaturedItemVisible(_isVisible);
    }
	
	/**
	 * Matching is exact and case-sensitive. Null, empty or unrecognised text gives unknown, while
	 * "none" maps to none.
	 */
	private static FeaturedItemLinkType determineLinkType(String type)
	{
		FeaturedItemLinkType result = FeaturedItemLinkType.unknown;
		
		if (!TextUtils.isEmpty(type))
		{
			if (type.contentEquals(LINK_TYPE_URL))
				result = FeaturedItemLinkType.url;
			if (type.contentEquals(LINK_TYPE_VIDEO))
				result = FeaturedItemLinkType.video;
			if (type.contentEquals(LINK_TYPE_TITLE))
				result = FeaturedItemLinkType.title;
			if (type.contentEquals(LINK_TYPE_ISSUE))
				result = FeaturedItemLinkType.issue;
			if (type.contentEquals(LINK_TYPE_CUSTOM))
				result = FeaturedItemLinkType.custom;
			if (type.contentEquals(LINK_TYPE_AVE))
				result = FeaturedItemLinkType.ave;
			if (type.contentEquals(LINK_TYPE_NONE))
				result = FeaturedItemLinkType.none;
		}
		
		return result;
	}
	
	/**
	 * Only "video" is recognised; anything else, including "none", gives unknown.
	 */
	private static FeaturedItemMediaType determineMediaType(String type)
	{
		FeaturedItemMediaType result = FeaturedItemMediaType.unknown;
		
		if (!TextUtils.isEmpty(type))
		{
			if (type.contentEquals(MEDIA_TYPE_VIDEO))
				result = FeaturedItemMediaType.video;
		}
		
		return result;
	}
}
