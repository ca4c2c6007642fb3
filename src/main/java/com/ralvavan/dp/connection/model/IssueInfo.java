package com.ralvavan.dp.connection.model;

import com.ralvavan.dp.connection.ConnectionGlobals;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains all pieces of information about an issue.
 */
public final class IssueInfo
{

   // PRIVATE MEMBERS
   private String _id;
   private String _name;
   private String _description;
   private Date _publicationDate;
   private String _version;
   private String _type;
   private String _sku;
   private String _titleBundleId;
   private String _number;
   private ConnectionGlobals.IssueAvailability _availability;

   private TitleInfo _titleInfo;

   private List<String> _headlines;
   private Map<String, String> _metadata;

   private boolean _acquired;
   private boolean _inLibrary;
   private boolean _test;
   private boolean _acquirableViaSubscription;

   /**
    * Collects issue data
    * 
    * @param info
    *           Map containing the informations about the issue
    */
   public IssueInfo(Map<String, Object> info)
   {
      // Values are read by direct casts, so each must be a String or absent (giving null); any
      // other type throws ClassCastException. A null map throws NullPointerException.
      _id = (String) info.get("id");
      _name = (String) info.get("name");
      _description = (String) info.get("description");

      // Convert the publication date from a long representing second to a Date object
      String pDateString = (String) info.get("publicationDate");
      // publicationDate must be a decimal String counting seconds; a missing or non-numeric value
      // throws NumberFormatException. For example, "1000" becomes 1000000 milliseconds.
      long pDate = Long.parseLong(pDateString);
      _publicationDate = new Date(pDate * 1000);
      _version = (String) info.get("version");
      _type = (String) info.get("typeId");
      _sku = (String) info.get("sku");

      _titleBundleId = (String) info.get("titleBundleId");
      // The title bundle's information, a title map as the titles call answers it; absent gives null.
      if (info.containsKey("title"))
         _titleInfo = new TitleInfo((Map<String, Object>) info.get("title"));
      _availability = ConnectionGlobals.IssueAvailability.getIssueAvailability((String) info.get("availability"));

      // test and acquired are mandatory Booleans; a missing key unboxes null and throws
      // NullPointerException.
      _test = (Boolean) info.get("test");
      _acquired = (Boolean) info.get("acquired");

      // The optional flags default to false only when the key is absent; a key present with a null
      // value still throws on unboxing.
      if (info.containsKey("inAppLibrary"))
         _inLibrary = (Boolean) info.get("inAppLibrary");
      else
         _inLibrary = false;

      // The key is read with exactly this spelling, which must match the payload.
      if (info.containsKey("acquirableViaSubsciption"))
         _acquirableViaSubscription = (Boolean) info.get("acquirableViaSubsciption");
      else
         _acquirableViaSubscription = false;

      // These casts check the concrete classes: a List other than ArrayList, or a Map other than
      // HashMap, throws ClassCastException. Absent keys give null.
      _headlines = (ArrayList<String>) info.get("headlines");
      _number = (String) info.get("number");
      _metadata = (HashMap<String, String>) info.get("metadata");
   }

   // PUBLIC METHODS

   /**
    * Issue ID.
    *
    * @return a unique ID that identifies the issue
    */
   public String getId()
   {
      return _id;
   }

   /**
    * Title of the issue.
    *
    * @return the title of the issue as a string or {@code null} if it has no name
    */
   public String getName()
   {
      return _name;
   }

   /**
    * Issue description.
    * 
    * @return the description of the issue as a string or {@code null} if the issue has no description
    */
   public String getDescription()
   {
      return _description;
   }

   /**
    * Publication date.
    * 
    * @return date and time when the issue was first published
    */
   public Date getPublicationDate()
   {
      return _publicationDate;
   }

   /**
    * Version of the issue.
    * 
    * @return a string containing the current version of the issue, or `null` if it doesn't have a version
    */
   public String getVersion()
   {
      return _version;
   }

   /**
    * Issue type.
    * 
    * @return the type of the issue
    */
   public String getType()
   {
      return _type;
   }

   /**
    * SKU.
    * 
    * @return the stock keeping unit which is a product-specific string used to purchase the issue
    */
   public String getSku()
   {
      return _sku;
   }

   /**
    * Title bundle ID.
    * 
    * @return a unique id that identifies the bundle the issue belongs to
    */
   public String getTitleBundleId()
   {
      return _titleBundleId;
   }

   /**
    * Title Info.
    * 
    * @return the information of the title bundle the issue get
    */
   public TitleInfo getTitleInfo()
   {
      return _titleInfo;
   }

   /**
    * Indicates whether the issue is only for test.
    * 
    * @return If `true`, the issue is only available for test purpose
    */
   public boolean isTest()
   {
      return _test;
   }

   /**
    * Acquisition status.
    * 
    * @return If `true`, the issue has been acquired (downloadable), either by purchase or subscription
    */
   public boolean isAcquired()
   {
      return _acquired;
   }

   /**
    * Inclusion in the library.
    * 
    * @return If `true`, the issue has been added to the library
    */
   public boolean isInLibrary()
   {
      return _inLibrary;
   }

   /**
    * Availibity via subscription.
    */
   public boolean isAcquirableViaSubscription()
   {
      return _acquirableViaSubscription;
   }

   /**
    * Headlines.
    * 
    * @return an array of the issue headlines as strings
    */
   public List<String> getHeadlines()
   {
      return _headlines;
   }

   /**
    * Issue number.
    * 
    * @return the number of the issue in the title or `null` if it has no number
    */
   public String getNumber()
   {
      return _number;
   }

   /**
    * Issue metadata.
    * 
    * <p>
    * Metadata is an area where you can include any custom data as simple key-value pairs.
    */
   public Map<String, String> getMetadata()
   {
      return _metadata;
   }

   /**
    * Get the Availability of the Issue
    * 
    * @return the availability of the issue
    */
   public ConnectionGlobals.IssueAvailability getAvailability()
   {
      return _availability;
   }

   /**
    * Method to set the availability of the issue
    * 
    * @param availability the availability to set
    */
   public void setAvailability(ConnectionGlobals.IssueAvailability availability)
   {
      _availability = availability;
   }

   @Override
   public String toString()
   {
      // metadatasNull? is also true for an empty metadata map.
      return "[" + _name + ", type:" + _type + ", sku:" + _sku + ", titleInfoNull?" + (_titleInfo == null) + ", aquired:" + _acquired + ", inLibrary:" + _inLibrary
            + ", metadatasNull?" + (_metadata == null || _metadata.size() == 0) + "]";
   }
}
